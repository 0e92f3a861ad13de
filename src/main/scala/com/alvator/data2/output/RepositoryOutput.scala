package com.alvator.data2.output

import java.io.OutputStream

/** Where a data source's file outputs go (the repository). */
trait RepositoryOutput:
  def exists(path: String): Boolean
  def getOutputStream(path: String, append: Boolean): OutputStream
