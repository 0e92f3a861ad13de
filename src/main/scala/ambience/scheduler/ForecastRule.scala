/*
 * Immutable record pairing an integer starting point with a color string.
 */
package ambience.scheduler

final case class ForecastRule(from: Int, color: String)
