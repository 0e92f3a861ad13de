/*
 * Holds a landing page string plus dashboards keyed by string names.
 */
package ambience.usersettings

final case class LandingPageConfig(landingPage: String, dashboards: Map[String, String])
