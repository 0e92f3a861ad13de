package ambience.module

import java.util.concurrent.atomic.AtomicBoolean

import ambience.framework.EventBus
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter.Eq
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Try

/**
 * Maintenance mode: kept in the document "MaintenanceMode" of the collection "Ambience", cached here, and announced
 * on the event bus (kernel/maintenance-start, -stop) so that every server of the cluster follows.
 */
object MaintenanceMode extends LoggingHelper2 {

  private val Filter = Eq("_id", BsonString("MaintenanceMode"))

  @volatile private var enabled = false
  @volatile private var optCodexDB: Option[CodexDB] = None
  private val listening = new AtomicBoolean(false)

  def isEnabled: Boolean = enabled

  final class SessionRefused(name: String) extends RuntimeException(s"Maintenance mode: no session for $name")

  /** Fails while the mode is on for a user without `mod-maintainer`: every session is made after it. */
  def allowSession(user: UserDB.User): Task[Unit] =
    if (enabled && !user.privileges.contains("mod-maintainer")) Task.raiseError(new SessionRefused(user.name)) else Task.unit

  /** Reads the stored state, and follows the start and stop events from then on. */
  def initEnabledT(codexDB: CodexDB): Task[Unit] = for {
    _      <- Task { optCodexDB = Some(codexDB) }
    cltn   <- codexDB.getCodexCollection("Ambience")
    optDoc <- cltn.findOneO(Filter).firstOptionL
  } yield {
    enabled = optDoc.flatMap(_.get[BsonBoolean]("enabled")).exists(_.getValue)
    log.info(s"Maintenance mode: $enabled")
    if (listening.compareAndSet(false, true))
      EventBus.events(m => m.eventType == KernelConstants.MaintenanceStart || m.eventType == KernelConstants.MaintenanceStop, 10)
        .foreach(m => enabled = m.eventType == KernelConstants.MaintenanceStart)
  }

  def setEnabledT(b: Boolean): Task[Unit] = for {
    cltn <- optCodexDB.getOrElse(Elixir.get[CodexDB]).getCodexCollection("Ambience")
    _    <- cltn.upsertOneT(Filter, Document("_id" -> BsonString("MaintenanceMode"), "enabled" -> BsonBoolean(b)))
  } yield {
    enabled = b
    log.info(s"Maintenance mode set to $b")
    val event = if (b) KernelConstants.MaintenanceStart else KernelConstants.MaintenanceStop
    Try(Elixir.get[EventBus]).foreach(_.addEvent(event, Document()))
  }
}
