/*
 * Immutable record combining a time zone, ForecastRule entries and nested string lists.
 */
package ambience.scheduler

final case class Forecast(
    timeZone: String,
    rules: List[ForecastRule],
    minutes: List[List[String]])
