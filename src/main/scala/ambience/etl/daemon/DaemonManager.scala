/*
 * Coordinates the claiming, liveness and retry state of daemon records in the collection that
 * canon.cltnT yields. Each method builds a list of filters, joins them with Filter.And, and runs
 * one updateMany, findOneAndUpdate, updateOne or find against that collection. Claiming methods
 * stamp "alive" with the current time together with SetActual, and a record can only be claimed
 * once its "alive" is missing or older than deadAfterIntervalMs. bumpAlive refreshes that stamp
 * for records still held, and the retry methods rewrite retryStrategy.retriesRemaining and then
 * send an audit event. Methods returning TELM yield Right(()) on success, or a Left carrying a
 * LogMessage when nothing matched or changed.
 */
package ambience.etl.daemon

import ambience.arch.TELM
import ambience.etl.daemon.DaemonSharedManager._
import ambience.etl.daemon.Model.{Daemon, DaemonId}
import ambience.module.CodexHelper
import ambience.util.ONConverter
import com.alvator.arch.LogMessage
import com.alvator.codex.{CodexFilter => Filter, CodexUpdate => Update}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonDocument, BsonInt32, BsonString, Document}

object DaemonManager extends DaemonSharedManager with DaemonLogger {

  /**
   * Writes one shared "now" into "alive" on every Running or Reclaiming record that matches
   * EqActualSystemId and the filterCurrent filters for currentDaemons, then logs how many
   * documents changed.
   */
  def bumpAlive(currentDaemons: Set[DaemonId]): Task[Unit] = {
    val filterList =
      List(EqActualSystemId, InStatus(Set(Running, Reclaiming))) ++ filterCurrent(currentDaemons)

    val update = Update.Set("alive", BsonDateTime(System.currentTimeMillis))

    canon.cltnT
      .flatMap(
        cln => cln.updateManyT(
          Filter.And(filterList: _*),
          update
        )
      )
      .map(res => info(s"(${res.getModifiedCount}) Daemons bumped"))
  }

  /**
   * Finds Running or Reclaiming records whose retriesRemaining is exactly 1. Those started more
   * than resetRetryIntervalMs ago get retriesRemaining rewritten to their retryStrategy.count
   * through updateRetries.
   */
  def resetRetries(currentDaemons: Set[DaemonId]): Task[Unit] = {
    val now = System.currentTimeMillis

    val filterList =
      List(
        EqActualSystemId,
        Filter.Eq("retryStrategy.retriesRemaining", BsonInt32(1)),
        InStatus(Set(Running, Reclaiming))
      ) ++
        filterCurrent(currentDaemons)

    // Each tuple holds _id, started and retryStrategy.count. A document is dropped when any of
    // these fields is absent. Example: with a 600000 ms interval, a record started 900000 ms
    // before now passes, because 900000 > 600000.
    val idCountListT: Task[List[(BsonString, BsonDateTime, BsonInt32)]] =
      canon.cltnT.flatMap(_.findO(Filter.And(filterList: _*)).toListL).map { (docs: List[Document]) =>
        // keep only daemons started longer ago than the retry reset interval
        docs.flatMap { d =>
          for {
            id      <- d.get[BsonString]("_id")
            started <- d.get[BsonDateTime]("started")
            rsDoc   <- d.get[BsonDocument]("retryStrategy").map(Document(_))
            count   <- rsDoc.get[BsonInt32]("count")
          } yield (id, started, count)
        }.filter { case (_, started, _) => now - started.getValue > DaemonConfig.resetRetryIntervalMs.toMillis }
      }

    // Task.sequence runs the updates one after another. A Left returned by updateRetries does not
    // stop the later updates, and .void discards every result.
    idCountListT
      .flatMap(
        list => {
          debug("retry id and counts to reset " + list.map(i => "id:" + i._1.getValue + ", count:" + i._3.getValue))
          Task.sequence(list.map { case (id, _, count) => updateRetries(DaemonId(id.getValue), count.getValue) })
        }
      )
      .void
  }

  /**
   * Claims every enabled, autoplay record whose preferred system id matches and that is outside
   * currentDaemons, setting "alive" and SetActual. Returns true when at least one document was
   * modified.
   */
  def takePreferredDaemons(currentDaemons: Set[DaemonId], isStartup: Boolean): Task[Boolean] = {
    val now = System.currentTimeMillis
    // Cut-off for staleness. Example: with now = 1000000 and a 60000 ms dead interval, when =
    // 940000, so a record with alive = 930000 can be taken.
    val when = BsonDateTime(now - DaemonConfig.deadAfterIntervalMs.toMillis)

    val filterList =
      List(
        CodexHelper.IsEnabled,
        EqPreferredSystemId,
        EqAutoplayTrue
      ) ++ filterNotCurrent(currentDaemons) ++
        (if (isStartup) None else Some(Filter.Or(Filter.NotExists("alive"), Filter.Lt("alive", when)))).toList

    val update = Update.Combine(Update.Set("alive", BsonDateTime(now)), SetActual)

    canon.cltnT
      .flatMap(
        cln => cln.updateManyT(
          Filter.And(filterList: _*),
          update
        )
      )
      .map(
        res => {
          debug(s"(${res.getModifiedCount}) Preferred Daemons taken")
          if (res.getModifiedCount > 0) true else false
        }
      )
  }

  /**
   * Claims at most one stale, enabled, autoplay record that is not preferred for this system and
   * is in one of the four listed statuses. Returns its _id, or None when no document matched.
   */
  def takeOneNonPreferredDaemon(currentDaemons: Set[DaemonId]): Task[Option[DaemonId]] = {
    val now = System.currentTimeMillis
    val when = BsonDateTime(now - DaemonConfig.deadAfterIntervalMs.toMillis)

    val filterList =
      List(
        CodexHelper.IsEnabled,
        Filter.Not(EqPreferredSystemId),
        InStatus(Set(Idle, Starting, Reclaiming, Running)),
        EqAutoplayTrue,
        Filter.Or(Filter.NotExists("alive"), Filter.Lt("alive", when))
      ) ++ filterNotCurrent(currentDaemons)

    val update = Update.Combine(Update.Set("alive", BsonDateTime(now)), SetActual)

    canon.cltnT
      .flatMap(
        coll => coll.findOneAndUpdateT(
          Filter.And(filterList: _*),
          update
        )
      )
      .map(
        docOpt => {
          // The _id is read from the returned document. It is the same whether that document
          // reflects the state before or after the update.
          val idOpt = for {
            doc <- docOpt
            id <- doc.get[BsonString]("_id")
          } yield DaemonId(id.getValue)
          debug(s"takeOneNonPreferredDaemon id=$idOpt currentDaemons:$currentDaemons")
          idOpt
        }
      )
  }

  /**
   * Claims the given id only if it is Idle, Failed or Starting and outside currentDaemons. Unlike
   * the other claim methods, it checks neither staleness nor the preferred system.
   */
  def takeStartedDaemon(id: DaemonId, currentDaemons: Set[DaemonId]): Task[Option[DaemonId]] = {
    val now = System.currentTimeMillis()

    val filterList =
      List(
        CodexHelper.IsEnabled,
        EqDaemonId(id),
        InStatus(Set(Idle, Failed, Starting))
      ) ++ filterNotCurrent(currentDaemons)

    val update = Update.Combine(Update.Set("alive", BsonDateTime(now)), SetActual)

    canon.cltnT
      .flatMap(
        coll => coll.findOneAndUpdateT(
          Filter.And(filterList: _*),
          update
        )
      )
      .map(
        docOpt => {
          val idOpt = for {
            doc <- docOpt
            id <- doc.get[BsonString]("_id")
          } yield DaemonId(id.getValue)
          debug(s"takeStartedDaemon id=$idOpt currentDaemons:$currentDaemons")
          idOpt
        }
      )
  }

  /**
   * Claims the given id if it is preferred here, stale and in one of the listed statuses. When
   * autoplayOnly is true, it must also have autoplay set.
   */
  def takePreferredDaemon(id: DaemonId, autoplayOnly: Boolean, currentDaemons: Set[DaemonId]): Task[Option[DaemonId]] = {
    val now = System.currentTimeMillis()
    val when = BsonDateTime(now - DaemonConfig.deadAfterIntervalMs.toMillis)

    val filterList =
      List(
        CodexHelper.IsEnabled,
        EqDaemonId(id),
        EqPreferredSystemId,
        InStatus(Set(Idle, Failed, Starting, Running)),
        Filter.Or(Filter.NotExists("alive"), Filter.Lt("alive", when))
      ) ++ filterNotCurrent(currentDaemons) ++
        (if (autoplayOnly) Some(EqAutoplayTrue) else None).toList

    val update = Update.Combine(Update.Set("alive", BsonDateTime(now)), SetActual)

    canon.cltnT
      .flatMap(
        coll => coll.findOneAndUpdateT(
          Filter.And(filterList: _*),
          update
        )
      )
      .map(
        (docOpt: Option[Document]) => {
          val idOpt = for {
            doc <- docOpt
            id <- doc.get[BsonString]("_id")
          } yield DaemonId(id.getValue)
          debug(s"takePreferredDaemon id=$idOpt")
          idOpt
        }
      )
  }

  /**
   * Marks as Reclaiming the Running autoplay records that are preferred for this system but whose
   * actual system id differs. It leaves "alive" and the actual system unchanged.
   */
  def reclaimDaemons(currentDaemons: Set[DaemonId]): Task[Unit] = {

    val filterList =
      List(
        CodexHelper.IsEnabled,
        EqPreferredSystemId,
        Filter.Not(EqActualSystemId),
        Filter.Eq("status", Running),
        EqAutoplayTrue
      ) ++ filterNotCurrent(currentDaemons)

    canon.cltnT
      .flatMap(
        coll => coll.updateManyT(
          Filter.And(filterList: _*),
          Update.Set("status", Reclaiming)
        )
      )
      .map(res => info(s"(${res.getModifiedCount}) Daemons Reclaimed"))
  }

  /**
   * Reads enabled autoplay records that are both preferred and actual for this system. Each
   * document is converted to relaxed JSON before toDaemons builds the Daemon list.
   */
  def getPreferredAutoplayDaemons(currentDaemons: Set[DaemonId]): Task[List[Daemon]] = {
    val filterList =
      List(
        CodexHelper.IsEnabled,
        EqPreferredSystemId,
        EqAutoplayTrue,
        EqActualSystemId
      ) ++ filterNotCurrent(currentDaemons)

    canon.cltnT
      .flatMap(
        cln => cln.findO(Filter.And(filterList: _*)).toListL
          .flatMap(docs => debugT(s"(${docs.size}) Autoplay Preferred Daemons found, currentDaemons $currentDaemons")
            .map(_ => toDaemons(docs.map(doc => ONConverter.bsonToRelaxedJson(doc)))))
      )
  }

  /**
   * Success is judged by the matched count, not the modified count. Writing the value a record
   * already holds therefore still returns Right and sends the "Retries Updated" audit.
   */
  def updateRetries(id: DaemonId, value: Int): TELM[Unit] = {
    val update = Update.Combine(Update.Set("retryStrategy.retriesRemaining", BsonInt32(value)), SetLastModified)

    canon.cltnT.flatMap(
      cln => cln.updateOneT(EqDaemonId(id), update)
        .flatMap(
          res => if (res.getMatchedCount > 0) {
              debug(s"Daemon $id Retries updated $value")
              AuditHelper.sendT(success = true, id.value, "Retries Updated", Some(value.toString))
                .map(_ => Right(()))
            } else {
              error(s"Daemon $id Retries not updated $value")
              Task.now(Left(LogMessage.Error(s"Daemon $id Retries not updated $value")))
            }
        )
    )
  }

  /**
   * Full reset: restores retries, sets the status to Idle, adds a history entry and empties the
   * actual system.
   */
  def reset(id: DaemonId): TELM[Unit] = resetRetries(id, setStatusIdle = true)

  /**
   * Loads the daemon first so retriesRemaining can be restored to its configured
   * retryStrategy.count. A Left from getDaemon is passed through without any write.
   */
  def resetRetries(id: DaemonId, setStatusIdle: Boolean): TELM[Unit] = {
    getDaemon(id).flatMap {
      case Left(lm) => Task.apply(Left(lm))
      case Right(daemon) =>
        val now = BsonDateTime(System.currentTimeMillis)
        val statusUpdateOpt = if (setStatusIdle) Some(Update.Set("status", Idle)) else None
        // With setStatusIdle the record is released through SetActualEmpty. Otherwise SetActual
        // assigns it, and no status or history change is made.
        val actualUpdateOpt = if (setStatusIdle) Some(SetActualEmpty) else Some(SetActual)
        val historyUpdateOpt = if (setStatusIdle) history(Idle, now, Some("Daemon found not Running but status was Running. Setting to Idle")) else None
        val update = Update.Combine(
          (List(Update.Set("retryStrategy.retriesRemaining", BsonInt32(daemon.retryStrategy.count)),
            SetLastModified) ++
            statusUpdateOpt.toList ++
            historyUpdateOpt.toList ++
            actualUpdateOpt.toList): _*
        )

        canon.cltnT.flatMap(
          cln => cln.updateOneT(EqDaemonId(id), update)
            .flatMap(
              res => if (res.getMatchedCount > 0) {
                debug(s"Daemon $id Retries reset to ${daemon.retryStrategy.count}")
                AuditHelper.sendT(success = true, id.value, "Retries Reset", Some(daemon.retryStrategy.count.toString))
                  .map(_ => Right(()))
              } else {
                error(s"Daemon $id Retries not reset")
                Task.now(Left(LogMessage.Error(s"Daemon $id Retries not reset")))
              }
            )
        )
    }
  }

  /**
   * Uses the modified count. Setting autoplay to the value it already has therefore yields a Warn
   * Left rather than Right.
   */
  def updateAutoplay(id: DaemonId, yesNo: Boolean): TELM[Unit] = {
    val update = Update.Combine(Update.Set("autoplay", BsonBoolean(yesNo)), SetLastModified)

    canon.cltnT.flatMap(
      coll => coll.updateOneT(EqDaemonId(id), update)
        .map(res =>
          if (res.getModifiedCount > 0) {
            debug(s"Daemon $id autoplay updated to $yesNo")
            Right(())
          } else {
            warn(s"Daemon $id autoplay not updated")
            Left(LogMessage.Warn(s"Daemon $id autoplay not updated"))
          }
        )
    )
  }

  /**
   * The filter only matches ids whose autoplay is currently the opposite of yesNo, so records that
   * already hold the value are skipped. Left is returned only when none of the ids changed.
   */
  def updateAutoplayAll(ids: Set[DaemonId], yesNo: Boolean): TELM[Unit] = {

    val filter =
      Filter.And(
        Filter.In("_id", ids.map(id => BsonString(id.value))),
        Filter.Eq("autoplay", BsonBoolean(!yesNo))
      )

    val update = Update.Combine(Update.Set("autoplay", BsonBoolean(yesNo)), SetLastModified)

    canon.cltnT.flatMap(coll => coll.updateManyT(filter, update)
        .map(res =>
          if (res.getModifiedCount > 0) {
            debug(s"Daemon ${res.getModifiedCount} autoplays updated to $yesNo ${ids.map(_.value).mkString(",")}")
            Right(())
          } else {
            warn(s"No Daemon autoplay updated")
            Left(LogMessage.Warn(s"Daemon ${ids.map(_.value).mkString(",")} autoplay not updated"))
          }
        )
    )
  }
}
