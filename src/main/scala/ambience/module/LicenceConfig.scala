package ambience.module

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.info.RunMode
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter.Eq
import com.typesafe.config.{Config, ConfigFactory}
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.BsonString

import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success, Try}

/** The deployed licence, as HOCON. */
trait LicenceConfig {
  def config: Config
}

/**
 * The licence deployed to the collection "Ambience": the document whose _id is the run mode's licence file name,
 * its HOCON in `content`. Read once, on first use, and waited for, since ProjectConfig asks about modules while it
 * is built. With no licence, or one that cannot be read, the config is empty (nothing licensed).
 */
class DefaultLicenceConfig(codexDB: CodexDB, runMode: RunMode) extends LicenceConfig with LoggingHelper2 {

  lazy val config: Config = {
    val read = for {
      cltn   <- codexDB.getCodexCollection("Ambience")
      optDoc <- cltn.findOneO(Eq("_id", BsonString(runMode.licenceFilename))).firstOptionL
    } yield optDoc.flatMap(_.get[BsonString]("content")).map(_.getValue)

    Try(read.runSyncUnsafe(30.seconds).map(ConfigFactory.parseString)) match {
      case Success(Some(licence)) => licence
      case Success(None) =>
        log.warn(s"No licence ${runMode.licenceFilename} deployed")
        ConfigFactory.empty()
      case Failure(ex) =>
        log.error(s"Cannot read licence ${runMode.licenceFilename}: $ex")
        ConfigFactory.empty()
    }
  }
}
