package ambience.etl.daemon

import scala.concurrent.duration.Duration

import ambience.etl.{BsonFlow, BuildError, Builder, ETLNodeCategory, ETLRecord, ETLStep, ETLStepCategory, ETLStepType, StepBuilderRegistry}
import ambience.etl.daemon.Model.DaemonId
import com.alvator.codex.CodexFilter
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

/**
 * The step that makes a chain a daemon chain (ChainSetManager offers only chains holding it). A record carrying
 * the `elx-daemonId` that DaemonRunner puts in the init record is passed on again every
 * daemon-signature-interval, for as long as the daemon runs: at each beat the daemon's status is read, and
 * Stopping, Restarting or Reclaiming end the chain with the StopException, RestartException or ReclaimException
 * that DaemonRunner handles. A record without the field (the chain run outside a daemon) passes once.
 */
object ETLDaemonSignature extends Builder {
  val stepType: ETLStepType = ETLStepType("etldaemon.ETLDaemonSignature")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(_.flatMap { record =>
    record.get[BsonString]("elx-daemonId").map(_.getValue) match {
      case Some(id) => beats(DaemonId(id), record)
      case None     => Observable.now(record)
    }
  })

  def beats(id: DaemonId, record: ETLRecord): Observable[ETLRecord] =
    Observable.intervalAtFixedRate(Duration.Zero, DaemonConfig.daemonSignatureIntervalMs)
      .mapEval(_ => status(id))
      .flatMap {
        case Some("Stopping")   => Observable.raiseError(StopException(id))
        case Some("Restarting") => Observable.raiseError(RestartException(id))
        case Some("Reclaiming") => Observable.raiseError(ReclaimException(id))
        case _                  => Observable.now(record)
      }

  private def status(id: DaemonId) =
    Collections.ETLDaemonsT.flatMap(_.findO(CodexFilter.Eq("_id", BsonString(id.value))).firstOptionL)
      .map(_.flatMap(_.get[BsonString]("status")).map(_.getValue))
}

object ETLDaemonCategory extends ETLNodeCategory {
  lazy val definition: ETLStepCategory = ETLStepCategory("Category.etldaemon", List(ETLDaemonSignature.stepType))

  def register(): Unit = StepBuilderRegistry.register(ETLDaemonSignature)
}
