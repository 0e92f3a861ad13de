package com.alvator.repository

import java.io.InputStream

import com.alvator.arch.Path

/** A file or folder of the report repository, ordered by path. */
trait RMLFileObject extends Comparable[RMLFileObject] {
  def getPath: Path
  def getRepository: RMLRepository
  def isFolder: Boolean
  def isData: Boolean
  def lastModified: Long
  def getInputStream: InputStream

  /** The last segment of the path. */
  def getName: String = getPath.name
  def getPathString: String = getPath.toString
}

/** The report repository: files by path name. */
trait RMLRepository {
  def getFile(name: String): Option[RMLFileObject]
}
