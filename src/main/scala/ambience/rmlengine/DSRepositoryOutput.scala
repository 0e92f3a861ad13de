/*
 * Exposes the repository as a RepositoryOutput for the current user: exists checks write
 * permission, and getOutputStream returns an in-memory stream that is saved to the repository as
 * one whole file on close. Repository calls block for up to the shared load timeout, and both
 * methods throw when there is no current user.
 */
package ambience
package rmlengine

import module.{CurrentUser, UserDB}
import UserDB.User

import java.io.{ByteArrayOutputStream, OutputStream}
import scala.concurrent.Await

import com.alvator.arch._
import com.alvator.data2.output._

object DSRepositoryOutput extends RepositoryOutput with LoggingHelper2 {

  lazy val repository = Elixir.get[api.Repository]

  def exists(path: String): Boolean = CurrentUser.get match {
    case Some(user) => {
      // This reports write permission, not presence, so a path the user may create but which does
      // not exist yet still counts as existing.
      val ret = Await.result(
        repository.canWriteT(user, Path(path)).runToFuture(RMLEngineModule.io),
        AmbienceDataSource.LoadTimeout)
      log.info(s"exists(${user.name}, ${path}) ${ret}")
      ret
    }

    case _ => throw new RuntimeException("CurrentUser is empty in DSRepositoryOutput")
  }

  def getOutputStream(path: String, append: Boolean): OutputStream = CurrentUser.get match {
    case Some(user) => new DSOut(user, Path(path), append).os
    case _ => throw new RuntimeException("CurrentUser is empty in DSRepositoryOutput")
  }

  // Buffers the output in memory, after the file's current bytes when appending, and writes it to the
  // repository when closed
  class DSOut(user: User, path: Path, append: Boolean) {
    val os = new ByteArrayOutputStream() {
      override def close() = {
        super.close()
        writeToRepository(user, path, this.toByteArray)
      }
    }
    // The old bytes are loaded before any caller writes, so appended data lands after them; a
    // missing file adds nothing.
    if (append) Await.result(repository.readOptFileT(user, path).runToFuture(RMLEngineModule.io),
      AmbienceDataSource.LoadTimeout) foreach os.write
  }

  protected def writeToRepository(user: User, path: Path, bytes: Array[Byte]): Unit = {
    log.info(s"writeToRepository(${user.name}, ${path.toString}, ${bytes.size} bytes")
    Await.result(
      repository.writeFileT(user, path, bytes).runToFuture(RMLEngineModule.io),
      AmbienceDataSource.LoadTimeout)
  }

}
