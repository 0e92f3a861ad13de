package ambience.agenda
import io.circe.Json
import java.time.Instant

object Agenda {
  // some kind of id
  final case class ItemId(value: String) extends AnyVal

  // Minutes from the epoch
  final case class EpochMinute(value: Int) {
    def addMinutes(x: Int): EpochMinute = EpochMinute(value + x)
    def addHours(x: Int):   EpochMinute = EpochMinute(value + x * 60)
    /**
     * One day is 1440 minutes, so addDays(2) adds 2880. Arithmetic is Int, matching the stored
     * value.
     */
    def addDays(x: Int):    EpochMinute = EpochMinute(value + x * 60 * 24)
  }

  object EpochMinute {
    /**
     * Whole seconds are divided down, so the partial minute is dropped; for example, 1_700_000_059
     * s gives 28_333_334.
     */
    def now: EpochMinute = EpochMinute((Instant.now.getEpochSecond / 60).toInt)
  }

  // Job states
  object Status {
    /**
     * Statuses are plain Strings rather than a closed type, so comparisons must use these exact
     * spellings.
     */
    val Cancelled = "Cancelled"
    val InProgress = "InProgress"
    val Ready = "Ready"
    val Finished = "Finished"
    val Failed = "Failed"
    val NoListener = "NoListener"
  }

  // Job result
  final case class Result(value: Json)

  final case class ListenerId(value: String) extends AnyVal

  // Something that listens for tasks
  final case class Listener(
      listenerId: ListenerId,
      callback: Item => scala.util.Try[Result],
  )

  trait Register {
    def add(listener: Listener): Unit
    def remove(listenerId: ListenerId): Unit
  }

  // Schedules items for a given listener identity, together with their state data
  trait Runner[F[_]] {
    // Put something in the queue
    def notify(when: EpochMinute, listenerId: ListenerId, state: Json): F[ItemId]

    def cancel(id: ItemId): Unit
  }

  // Items eligible since a given time point
  trait Notifier[F[_]] extends Runner[F] {
    def getEligibleSince(when: EpochMinute): F[Seq[Item]]

    def getStart: F[EpochMinute]
    def setStart(when: EpochMinute): F[Unit]
  }

  // A scheduled item: its id, time, listener and state
  final case class Item(id: ItemId, when: EpochMinute, listenerId: ListenerId, state: Json)
}
