/*
 * Defines the JSON data model for scheduled triggers: a Trigger bundles calendar constraints, cron
 * timing with a misfire rule, the job to run and its fire status. Most codecs are derived by circe
 * from the Configuration given below. Instant and CronMisfire use hand-written codecs that wrap
 * their single value in a one-field object. CronMode is a sealed family whose derived codec covers
 * every case, writing each as an object keyed by its case-class name.
 */
package ambience.scheduler

import io.circe.Decoder
import io.circe.Encoder
import io.circe.Json
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder
import io.circe.derivation.Configuration

object Model {
  /**
   * Configuration.default keeps field and constructor names unchanged and adds no discriminator
   * field. It also does not fill in Scala default values when decoding, so derived decoders need
   * every non-Option field present in the JSON.
   */
  private given Configuration = Configuration.default

  final case class Instant(ms: Long)

  object Instant {
    /**
     * An Instant of 1500 ms encodes as {"ms":1500}. The decoder fails when "ms" is missing or is
     * not a whole number that fits a Long.
     */
    implicit val encoder: Encoder[Instant] = new Encoder[Instant] {
      override def apply(a: Instant): Json =
        Json.obj("ms" -> Json.fromLong(a.ms))
    }

    implicit val decoder: Decoder[Instant] = new Decoder[Instant] {
      override def apply(c: io.circe.HCursor): Decoder.Result[Instant] =
        for {
          ms <- c.downField("ms").as[Long]
        } yield Instant(ms)
    }
  }

  final case class TriggerIdName(_id: String, name: String)

  /**
   * With every default, Trigger() is enabled, fires daily at 00:00:00, does nothing on misfire and
   * has no _id, which the derived encoder writes as null.
   */
  final case class Trigger(
      _id: Option[String] = Option.empty,
      name: String = "",
      description: String = "",
      enabled: Boolean = true,
      owner: String = "",
      constraints: Constraints = Constraints(),
      info: CronTriggerInfo = CronTriggerInfo(
        cron = CronDaily(TimeOfDay(0, 0, 0)),
        misfireInstruction = CronMisfire.DoNothing
      ),
      job: Job = Job(),
      status: Status = Status()
  )
  object Trigger {
    implicit val encoder: Encoder[Trigger] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[Trigger] = ConfiguredDecoder.derived
  }

  final case class Constraints(
      timeZone: String = "",
      calendarsInclusive: List[String] = List.empty,
      calendarsExclusive: List[String] = List.empty
  )
  object Constraints {
    implicit val encoder: Encoder[Constraints] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[Constraints] = ConfiguredDecoder.derived
  }

  final case class Status(
      previousFireTime: Option[Instant] = Option.empty,
      nextFireTime: Option[Instant] = Option.empty,
      inProgress: Boolean = false
  )
  object Status {
    implicit val encoder: Encoder[Status] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[Status] = ConfiguredDecoder.derived
  }

  final case class Job(
      chainset: String = "",
      chain: String = "",
      report: String = "",
      mimeType: String = "",
      parameters: String = "{}"
  )

  object Job {
    implicit val encoder: Encoder[Job] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[Job] = ConfiguredDecoder.derived
  }

  final case class CronTriggerInfo(
      cron: CronMode,
      misfireInstruction: CronMisfire
  )

  object CronTriggerInfo {
    implicit val encoder: Encoder[CronTriggerInfo] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[CronTriggerInfo] = ConfiguredDecoder.derived
  }

  /* CronMisfire */

  object CronMisfire {

    val DoNothing = CronMisfire("DoNothing")
    val FireOnceNow = CronMisfire("FireOnceNow")
    /**
     * DoNothing encodes as {"value":"DoNothing"}.
     */
    implicit val encoder: Encoder[CronMisfire] =
      new Encoder[CronMisfire] {
        override def apply(a: CronMisfire): io.circe.Json =
          Json.obj("value" -> Json.fromString(a.value))
      }

    implicit val decoder: Decoder[CronMisfire] =
      new Decoder[CronMisfire] {
        // Any string is accepted, not only the two predefined values, so unknown misfire names
        // decode without error.
        override def apply(c: io.circe.HCursor): Decoder.Result[CronMisfire] =
          for {
            value <- c.downField("value").as[String]
          } yield CronMisfire(value)

      }

  }
  final case class CronMisfire(value: String) extends AnyVal

  object SpecialDay {
    val FirstDay = SpecialDay("First", "Day")
    val LastDay = SpecialDay("Last", "Day")
    val FirstWeekday = SpecialDay("First", "Weekday")
    val LastWeekday = SpecialDay("Last", "Weekday")

    /**
     * LastWeekday encodes as {"pos":"Last","day":"Weekday"}; decoding builds a SpecialDay from any
     * two strings.
     */
    implicit val encoder: Encoder[SpecialDay] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[SpecialDay] = ConfiguredDecoder.derived
  }
  final case class SpecialDay(
      pos: String,
      day: String
  )

  sealed trait CronMode

  case class CronHourly(time: TimeOfHour) extends CronMode
  case class CronDaily(time: TimeOfDay) extends CronMode
  case class CronFull(expression: String) extends CronMode
  case class CronMonthly(
      months: Set[Int],
      daysOfMonth: String,
      time: TimeOfDay
  ) extends CronMode

  case class CronMonthlyWeekday(
      months: Set[Int],
      count: Int,
      dayOfWeek: Int,
      time: TimeOfDay
  ) extends CronMode

  case class CronMonthlySpecialDay(
      months: Set[Int],
      specialDay: SpecialDay,
      time: TimeOfDay
  ) extends CronMode

  case class CronOnce(year: Int, month: Int, day: Int, time: TimeOfDay)
      extends CronMode

  case class CronWeekly(daysOfWeek: Set[Int], time: TimeOfDay)
      extends CronMode

  case class TimeOfHour(minute: Int, second: Int)
  case class TimeOfDay(hour: Int, minute: Int, second: Int)

  object CronMode {

    // Sets of ints are written as sorted JSON arrays
    implicit val intEncoder: Encoder[Set[Int]] = new Encoder[Set[Int]] {
      override def apply(a: Set[Int]): io.circe.Json = {
        // Sorting makes the output stable, so Set(12, 1, 6) is written as [1,6,12] whatever the
        // set's internal order. Duplicates cannot occur because the input is a set.
        val ints = a.toList.sorted
        Json.fromValues(ints.map(Json.fromInt))
      }
    }
    /**
     * The derived encoder uses intEncoder for the months and daysOfWeek fields. For example,
     * CronWeekly(Set(5, 1), TimeOfDay(9, 0, 0)) becomes
     * {"CronWeekly":{"daysOfWeek":[1,5],"time":{"hour":9,"minute":0,"second":0}}}.
     */
    implicit val encoder: Encoder[CronMode] = ConfiguredEncoder.derived
    /**
     * Decoding expects the same single-key wrapper around the case fields. Set fields read circe's
     * standard array decoder, so the array order in the JSON does not matter.
     */
    implicit val decoder: Decoder[CronMode] = ConfiguredDecoder.derived

  }

  object TimeOfHour {
    implicit val encoder: Encoder[TimeOfHour] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[TimeOfHour] = ConfiguredDecoder.derived
  }

  object TimeOfDay {
    implicit val encoder: Encoder[TimeOfDay] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[TimeOfDay] = ConfiguredDecoder.derived
  }
  /**
   * These are lowercase unit names kept as plain strings rather than as an enumeration.
   */
  object TimeUnits {
    val Days = "days"
    val Hours = "hours"
    val Minutes = "minutes"
    val Seconds = "seconds"
  }
}
