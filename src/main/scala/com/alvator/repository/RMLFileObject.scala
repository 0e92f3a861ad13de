package com.alvator.repository

import java.io.InputStream

import com.alvator.arch.Path

/** A file or folder of the repository as the report engines read it. */
trait RMLFileObject extends Comparable[RMLFileObject]:
  def getPath: Path
  def getRepository: RMLRepository
  def isFolder: Boolean
  def isData: Boolean
  def lastModified: Long
  def getInputStream: InputStream
  def getName: String = getPath.name
  def getPathString: String = getPath.toString

/** The repository the report engines read their files from. */
trait RMLRepository:
  def getFile(name: String): Option[RMLFileObject]
