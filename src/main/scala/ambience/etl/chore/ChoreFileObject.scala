/*
 * Wraps a repository file object and forwards metadata and content reads to it, while child
 * listing goes through ChoreRepository.
 */
package ambience.etl.chore

import java.io.InputStream

import com.alvator.repository.RMLFileObject

class ChoreFileObject(rmlFO: RMLFileObject):

  def toRMLFileObject: RMLFileObject = rmlFO

  /**
   * A path with no extension gives an empty string.
   */
  def getExtension: String = rmlFO.getPath.extension.getOrElse("")
  def getName: String = rmlFO.getName
  def isFolder: Boolean = rmlFO.isFolder
  def isData: Boolean = rmlFO.isData
  def getPathString: String = rmlFO.getPathString
  def getPath: String = rmlFO.getPath.toString
  def lastModified: Long = rmlFO.lastModified
  def getChildrenJ: Array[ChoreFileObject] = ChoreRepository.getChildrenJ(rmlFO.getPath)
  def getInputStream: InputStream = rmlFO.getInputStream
