/*
 * Carries a report to run with its MIME type, initial JSON and mode.
 */
package ambience
package scheduler

import io.circe.Json

final case class RunReportRequest(report: String, mimeType: String, init: Json, mode: String)
