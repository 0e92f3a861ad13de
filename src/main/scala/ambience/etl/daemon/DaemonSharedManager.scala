/*
 * Stores ETL daemon records in the shared "ETLDaemons" collection and reads them back, adding
 * auditing and history handling to the base manager's get, add and update. Reads turn stored BSON
 * into relaxed JSON and then into Daemon values. Queries select daemons by status, by the "actual"
 * system id, or by that id being outside a given set. Each status change goes through one private
 * updater. It matches a daemon only while its current status is in an allowed set, then writes
 * status, timestamps, ownership and history in a single updateOne. The companion object supplies
 * the shared status constants and filters.
 */
package ambience.etl.daemon

import ambience.arch.{EitherTELM, ELM, TELM}
import ambience.etl.daemon.AuditHelper.sendT
import ambience.etl.daemon.DaemonConfig.systemId
import ambience.etl.daemon.DaemonJsonHelper.prepareUpdate
import ambience.etl.daemon.Model._
import ambience.etl.daemon.UserHelper.getUser
import ambience.framework.SharedManager
import ambience.framework.SharedManager.{Add, Get, Update}
import ambience.module.CodexHelper.{BsonFalse, BsonTrue}
import ambience.util.ONConverter.bsonToRelaxedJson
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{Error, LogMessageList}
import com.alvator.codex.{CodexFilter, CodexUpdate}
import com.alvator.codex.CodexFilter.{And, Eq, In, Not}
import com.alvator.codex.CodexUpdate.{Combine, Push}
import com.alvator.mongodb.BsonUtils
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.{parse => parseJson}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonString, BsonValue, Document}

class DaemonSharedManager extends SharedManager("ETLDaemons", ".daemon.json") with DaemonLogger {

  import DaemonSharedManager._

  /**
   * The first Left, from the canon lookup or the JSON conversion, ends the for-comprehension, and
   * audit wraps the result either way.
   */
  override def apply(get: Get): TELM[Json] = audit(get) {
    (
      for {
        bson <- EitherTELM(canon.get(get.id))
        json <- EitherTELM(getRelaxedJson(bson))
      } yield json
    ).value
  }

  override def apply(add: Add): TELM[Unit] =
    // Adds an empty "history" array to the incoming JSON object before the base add; mapObject
    // leaves a non-object JSON value unchanged.
    audit(add)(super.apply(add.copy(json = add.json mapObject { _ add ("history", Json fromValues Nil) })))

  override def apply(update: Update): TELM[Unit] =
    audit(update) {
      // Reads the stored record through this class's own audited Get. A failed read returns its
      // Left with no write; otherwise prepareUpdate merges the new JSON with the old before the
      // base update.
      apply(Get(update.user, update.id)) flatMap {
        case Left(lm)       => Task now Left(lm)
        case Right(oldJson) => {
          log debug s"old:${oldJson}"
          log debug s"new:${prepareUpdate(update.newJson, oldJson)}"

          super.apply(update.copy(newJson = prepareUpdate(update.newJson, oldJson)))
        }
      }
    }

  def getDaemon(id: DaemonId): TELM[Daemon] = (
    for {
      // If getUser yields no user, the lookup ends with an Error and nothing is fetched.
      user   <- EitherTELM(getUser map (_.toRight(Error("No Daemon user found"))))
      json   <- EitherTELM(apply(Get(user, id.value)))
      daemon <- EitherTELM(jsonToDaemonT(json))
    } yield daemon
  ).value

  def getByStatuses(statusList: Set[String]): TELM[List[Daemon]] = {
    // An empty status set adds no status condition to the And.
    val statusFilterOpt = if (statusList.isEmpty) None else Some(InStatus((statusList map (BsonString(_))).toSet))
    for {
      cltn <- canon.cltnT
      res  <- cltn.findO(And(statusFilterOpt.toList: _*)).toListL map { reply =>
                // A single document that fails to decode turns the whole result into a Left that
                // carries every collected message, rather than returning a partial list.
                val list = AugmentHelper.augment(reply) map docToDaemon
                val lms  = list.collect { case Left(lm)  => lm }
                val js   = list.collect { case Right(j)  => j  }
                if (lms.nonEmpty) Left(LogMessageList(lms)) else Right(js)
              }
    } yield res
  }

  def getDaemonRunnersToReset(): Task[List[DaemonId]] = {
    // Selects daemons that this system currently holds ("actual" equals this systemId) and that
    // are not Idle. Documents without a string _id are dropped from the result.
    val filter = EqActualSystemId :: Not(Eq("status", Idle)) :: Nil
    for {
      cltn  <- canon.cltnT
      reply <- cltn.findO(And(filter: _*)).toListL
    } yield reply flatMap (_.get[BsonString]("_id") map (bv => DaemonId(bv.getValue)))
  }

  def getNotInDaemonRunners(list: Set[String]): Task[List[DaemonId]] = {
    val sysIds: Set[BsonValue] = list map (BsonString(_))
    for {
      cltn  <- canon.cltnT
      // Selects daemons whose "actual" value is not one of the given system ids.
      reply <- cltn.findO(Not(In("actual", sysIds))).toListL
    } yield reply flatMap (_.get[BsonString]("_id") map (bv => DaemonId(bv.getValue)))
  }

  def getAsJsonByStatuses(statusList: Set[String]): Task[Json] = {
    val statusFilterOpt = if (statusList.isEmpty) None else Some(InStatus((statusList map (BsonString(_))).toSet))
    for {
      cltn  <- canon.cltnT
      reply <- cltn.findO(And(statusFilterOpt.toList: _*)).toListL
      // Joins the augmented documents into JSON array text and parses it again. A parse failure is
      // logged and yields an empty array instead of a failed Task.
      res   =  parseJson(AugmentHelper.augment(reply) map (_.toJson()) mkString ("[", ",\n", "]")) match {
                 case Left(err)   => error(s"Error parsing BSON json output: $err"); Json fromValues Nil
                 case Right(json) => json
               }
    } yield res
  }

  /**
   * The wrappers differ only in target status, whether to claim "actual" for this system, and the
   * allowed source statuses. For example, Running can be entered only from Idle, Failed, Starting
   * or Restarting.
   */
  def updateStatusIdleForReclaim(id: DaemonId): TELM[Unit] =
    updateStatus(id, Idle, updateCurrent = true, autoplayOff = false, Set(Failed, Running, Starting, Stopping, Restarting, Reclaiming))

  def updateStatusIdle(id: DaemonId): TELM[Unit] =
    updateStatus(id, Idle, updateCurrent = false, autoplayOff = false, Set(Failed, Running, Starting, Stopping, Restarting, Reclaiming))

  def updateStatusRunning(id: DaemonId): TELM[Unit] =
    updateStatus(id, Running, updateCurrent = false, autoplayOff = false, Set(Idle, Failed, Starting, Restarting))

  def updateStatusStarting(id: DaemonId): TELM[Unit] =
    updateStatus(id, Starting, updateCurrent = false, autoplayOff = false, Set(Idle, Failed))

  def updateStatusStopping(id: DaemonId, autoplayOff: Boolean): TELM[Unit] =
    updateStatus(id, Stopping, updateCurrent = false, autoplayOff, Set(Starting, Reclaiming, Running))

  def updateStatusRestarting(id: DaemonId): TELM[Unit] =
    updateStatus(id, Restarting, updateCurrent = true, autoplayOff = false, Set(Reclaiming, Running))

  def updateStatusFailed(id: DaemonId, msg: String): TELM[Unit] =
    updateStatus(id, Failed, updateCurrent = false, autoplayOff = false, Set(Idle, Running, Starting, Stopping, Restarting), Some(msg))

  private def updateStatus(id: DaemonId, status: BsonString, updateCurrent: Boolean, autoplayOff: Boolean, allowedStatuses: Set[BsonValue], msg: Option[String] = None): TELM[Unit] = {
    // Only a daemon currently in one of the allowed statuses gets updated
    val allowedFilter = allowedStatuses.toList match {
      // An empty allowed set adds no status condition, so only the id is matched.
      case Nil      => None
      // One allowed status uses Eq; two or more use In over the whole set.
      case h :: Nil => Some(Eq("status", h))
      case hs       => Some(InStatus(allowedStatuses))
    }
    val emptyCurrentStatuses = Idle :: Nil

    val filter = EqDaemonId(id) :: allowedFilter.toList
    val now = BsonDateTime(System.currentTimeMillis)
    val upAutoplayOpt = if (autoplayOff) Some(CodexUpdate.Set("autoplay", BsonFalse)) else None
    // "started" is stamped only on a move to Running.
    val upStartedOpt = if (status.getValue == "Running") Some(CodexUpdate.Set("started", now)) else None
    val setCurrentEmpty = emptyCurrentStatuses contains status
    val upCurrentOpt =
      // Claiming takes precedence over clearing. updateStatusIdleForReclaim moves to Idle with
      // updateCurrent true, so "actual" becomes this system id rather than EmptyActual. Plain
      // updateStatusIdle clears it instead.
      if (updateCurrent) Some(SetActual)
      else if (setCurrentEmpty) Some(SetActualEmpty)
      else None
    val historyOpt = history(status, now, msg)

    // "status" and "lastModified" are always set; the optional updates are applied alongside them.
    val us: List[CodexUpdate] = upAutoplayOpt.toList ++ upStartedOpt.toList ++ upCurrentOpt.toList ++ historyOpt.toList ++ List(CodexUpdate.Set("status", status), CodexUpdate.Set("lastModified", now))
    val update = Combine(us: _*)
    for {
      cltn <- canon.cltnT
      res  <- cltn updateOneT(And(filter: _*), update)
      // The audit event is sent only when a document matched. A missing daemon or a disallowed
      // current status still ends in Right(()), told apart only by the debug log.
      _    <- if (res.getMatchedCount > 0) sendT(success = true, id.value, s"Status Updated", Some(status.getValue)) else Task.unit
    } yield {
      if (res.getMatchedCount > 0) {
        debug(s"Daemon ${id} status updated ${status.getValue} autoplayOff:$autoplayOff")
        Right(())
      }
      else {
        debug(s"Daemon ${id} status not updated ${status.getValue}")
        Right(())
      }
    }
  }

  /**
   * Only Idle, Running and Failed produce a history entry. The entry records this systemId, the
   * status as "action", the time and, when given, "msg".
   */
  def history(status: BsonString, now: BsonDateTime, msg: Option[String]): Option[CodexUpdate] = {
    val accept = Idle :: Running :: Failed :: Nil
    if (accept.contains(status)) {
      val doc = BsonDocument(
        "systemId" -> BsonString(systemId),
        "action" -> status,
        "at" -> now
      )
      Some(Push("history", msg map (s => doc append("msg", BsonString(s))) getOrElse doc))
    }
    else None
  }

  /**
   * No ids gives None, one id an Eq on _id, and more an In over all of them.
   */
  def filterCurrent(currentDaemons: Set[DaemonId]): Option[CodexFilter] = currentDaemons.toList match {
    case Nil      => None
    case h :: Nil => Some(EqDaemonId(h))
    case hs       => Some(In("_id", currentDaemons map (i => BsonString(i.value))))
  }

  def filterNotCurrent(currentDaemons: Set[DaemonId]): Option[CodexFilter] = filterCurrent(currentDaemons).map(Not(_))

  /**
   * JSON values that do not decode as Daemon are dropped silently.
   */
  def toDaemons(list: List[Json]): List[Daemon] = list flatMap (_.as[Daemon].toOption)

  def getRelaxedJson(doc: Document): TELM[Json] = Task.now(Right(bsonToRelaxedJson(doc)))

  def jsonToDaemonT(json: Json): TELM[Daemon] = Task(jsonToDaemon(json))

  /**
   * A decode failure becomes LogMessage.None, so the decoder's error text is not kept.
   */
  def jsonToDaemon(json: Json): ELM[Daemon] = json.as[Daemon].toOption.toRight(LogMessage.None)

  /**
   * A parse failure's message is wrapped in an Error; parsed JSON then goes through jsonToDaemon.
   */
  def docToDaemon(doc: Document): ELM[Daemon] = parseJson(BsonUtils.toJson(doc)) match {
    case Left(ex)    => Left(Error(ex.getMessage))
    case Right(json) => jsonToDaemon(json)
  }
}

object DaemonSharedManager {
  /**
   * Lazy, so systemId is first read when a filter or update that uses it is built.
   */
  lazy val SystemId: BsonString = BsonString(systemId)

  /**
   * SetActualEmpty writes this value to "actual".
   */
  val EmptyActual   = BsonString("")

  val Idle          = BsonString("Idle")
  val Running       = BsonString("Running")
  val Stopping      = BsonString("Stopping")
  val Starting      = BsonString("Starting")
  val Restarting    = BsonString("Restarting")
  val Reclaiming    = BsonString("Reclaiming")
  val Failed        = BsonString("Failed")

  val EqAutoplayTrue                                  = Eq("autoplay", BsonTrue)
  def EqDaemonId(id: DaemonId): CodexFilter           = Eq("_id", BsonString(id.value))
  lazy val EqActualSystemId: CodexFilter              = Eq("actual", SystemId)
  lazy val EqPreferredSystemId: CodexFilter           = Eq("preferred", SystemId)
  lazy val NotFailed: CodexFilter                     = Not(Eq("status", Failed))
  def InStatus(statuses: Set[BsonValue]): CodexFilter = In("status", statuses)
  lazy val SetActual: CodexUpdate                     = CodexUpdate.Set("actual", SystemId)
  lazy val SetActualEmpty: CodexUpdate                = CodexUpdate.Set("actual", EmptyActual)
  /**
   * A def, so each call carries the current time instead of a fixed one.
   */
  def SetLastModified: CodexUpdate                    = CodexUpdate.Set("lastModified", BsonDateTime(System.currentTimeMillis))

}
