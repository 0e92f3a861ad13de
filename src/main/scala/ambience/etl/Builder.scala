package ambience.etl

import ambience.module.UserDB.User
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.DecodingFailure
import monix.eval.Task
import monix.reactive.Observable

import scala.annotation.targetName

/** Builds the flow of one step type from a step's settings. Every step object extends it (or PanelBuilder). */
trait Builder {
  def stepType: ETLStepType

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow]

  @targetName("errorOf")
  def error(step: ETLStep, err: DecodingFailure): BuildError = error(step)(err)

  def error(step: ETLStep)(err: DecodingFailure): BuildError = BuildError(s"Can't read ${stepType.id}", step, err)

  /** An HTML summary of what the step does, for the designer; None when the step has none. */
  def explain(step: ETLStep): Task[Option[String]] = Task.now(None)
}

object Builder {
  type BuildResult = Either[BuildError, BsonFlow]

  /** Who a chain runs as: the owner's id and name, and the owner's enabled role names plus the name itself. */
  final case class Credentials(ownerId: String, owner: String, groups: Set[String])

  object Credentials {
    def apply(user: User): Credentials =
      Credentials(user.id, user.name, user.roles.filter(_.enabled).map(_.name) + user.name)
  }

  /** Where a flow is being built: the chain set and chain. */
  final case class Position(chainSetId: String, chainName: String)

  /** Where the messages of a run go. */
  trait ETLLog {
    def apply(position: Position, msg: LogMessage, record: Option[ETLRecord]): Task[Unit]
  }

  /** Messages to the server log only. */
  object ServerLog extends ETLLog with LoggingHelper2 {
    def apply(position: Position, msg: LogMessage, record: Option[ETLRecord]): Task[Unit] = Task {
      log(prefixed(s"${position.chainSetId}:${position.chainName}: ", msg))
    }
  }

  def prefixed(prefix: String, msg: LogMessage): LogMessage = msg match {
    case LogMessage.Error(m)          => LogMessage.Error(prefix + m)
    case LogMessage.Warn(m)           => LogMessage.Warn(prefix + m)
    case LogMessage.Info(m)           => LogMessage.Info(prefix + m)
    case LogMessage.Debug(m)          => LogMessage.Debug(prefix + m)
    case LogMessage.ErrorEx(m, ex)    => LogMessage.ErrorEx(prefix + m, ex)
    case LogMessage.LogMessageList(l) => LogMessage.LogMessageList(l.map(prefixed(prefix, _)))
    case LogMessage.None              => LogMessage.None
  }

  /** The record with its "error" field set to the message. */
  def withError(doc: ETLRecord, msg: String): ETLRecord = doc.updated("error", msg)

  /**
   * What a step sees while it is built and run: the user, the credentials it runs with, its chain set (to build
   * sub-chains) and where its messages go.
   */
  final class Context(val user: User, val credentials: Credentials, val chainSet: ETLChainSet,
                      val position: Position, val etlLog: ETLLog = ServerLog) {

    def chainNames: Set[String] = chainSet.chains.keySet

    def getChain(chainName: String): Option[ETLChain] = chainSet.chains.get(chainName)

    /** The flow of another chain of the same chain set. */
    def buildChain(chainName: String): Either[BuildError, BsonFlow] = buildChain(chainName, None)

    /** The flow of another chain of the set, of its first stepCount steps if given. */
    def buildChain(chainName: String, stepCount: Option[Int]): Either[BuildError, BsonFlow] =
      getChain(chainName) match {
        case Some(chain) => job.ChainBuilder.build(at(chainName), chain.steps, stepCount)
        case None        => Left(BuildError(s"No chain $chainName in ${chainSet.name}"))
      }

    def at(chainName: String): Context = new Context(user, credentials, chainSet, position.copy(chainName = chainName), etlLog)

    def logT(msg: LogMessage): Task[Unit] = if (msg == LogMessage.None) Task.unit else etlLog(position, msg, None)

    /** Logs the message about the record and gives the record back. */
    @targetName("logRecordOf")
    def logRecord(doc: ETLRecord, msg: LogMessage): Task[ETLRecord] = logRecord(doc)(msg)

    def logRecord(doc: ETLRecord)(msg: LogMessage): Task[ETLRecord] =
      (if (msg == LogMessage.None) Task.unit else etlLog(position, msg, Some(doc))).as(doc)

    /** Logs the message once, when the stream is started, and passes the stream on. */
    @targetName("logStartOf")
    def logStart(from: Observable[ETLRecord], msg: LogMessage): Observable[ETLRecord] = logStart(from)(msg)

    def logStart(from: Observable[ETLRecord])(msg: LogMessage): Observable[ETLRecord] =
      Observable.fromTask(logT(msg)).flatMap(_ => from)
  }
}
