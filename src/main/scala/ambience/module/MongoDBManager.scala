/*
 * Loads the MongoDB implementation class named by the ambience.launcher.mongodb setting and builds
 * it by reflection, returning a LogMessage instead of throwing when loading or construction fails.
 */
package ambience.module

import scala.util.{Failure, Success, Try}

import com.alvator.arch.{LogMessage, LoggingHelper2, SystemConfig}
import com.alvator.mongodb.MongoDB

object MongoDBManager extends LoggingHelper2 {

  def getMongoDB(sysConfig: SystemConfig): Either[LogMessage, MongoDB] = {
    val clsName = sysConfig.config.getString("ambience.launcher.mongodb")
    Try(Class.forName(clsName, true, Thread.currentThread.getContextClassLoader)) match {
      case Success(cls) =>
        log.info(s"MongoDB using $clsName")
        // Calls the first public constructor with the SystemConfig as its only argument; a
        // constructor needing other arguments, or one that throws, ends as the ErrorEx below.
        Try(cls.getConstructors()(0).newInstance(sysConfig).asInstanceOf[MongoDB]) match {
          case Success(mdb) => Right(mdb)
          case Failure(ex) =>
            Left(LogMessage.ErrorEx(s"Can't initialise MongoDB with $clsName: $ex", ex))
        }

      // Reached when the class cannot be found or initialised; the Failure itself is rendered into
      // the message.
      case other         => Left(LogMessage.Error(s"MongoDB unable to use $clsName: $other"))
    }
  }
}
