package ambience
package rmlengine.local

import java.io.InputStream

import com.alvator.arch.{LoggingHelper2, Path}
import com.alvator.repository.{RMLFileObject, RMLRepository}

import module.UserDB.User
import api.Repository._

class RMLEngineFileObject(user: User, path: Path, rItem: RItem) extends RMLFileObject with LoggingHelper2 {
  /**
   * @return full path of the entry
   */
  override def getPath: Path = path

  /**
   * @return access to the entry repository
   */
  override def getRepository: RMLRepository = RMLEngineRepository

  /**
   * Both flags come from the item's type, so an item that is neither RFolder nor RFile reports
   * false for both.
   */
  override def isFolder: Boolean = rItem match {
    case _: RFolder => true
    case _ => false
  }

  override def isData: Boolean = rItem match {
    case _: RFile => true
    case _ => false
  }

  /**
   * Last modified time as a Java time, 0 for anything but a file
   */
  override def lastModified: Long = rItem match {
    case rFile: RFile => rFile.lastModified
    case _ => 0
  }

  /**
   * An input stream to read the data.
   */
  override def getInputStream: InputStream = RMLEngineRepository.getInputStream(user, path)

  /**
   * Orders by path string, character by character and case-sensitively.
   */
  override def compareTo(t: RMLFileObject): Int = getPath.toString compareTo t.getPath.toString

}
