/*
 * Declares how a named dataset is exported as bytes for one user. A request carries the MIME type,
 * an optional title, the labelled columns and the aggregation steps.
 */
package ambience
package api

import com.alvator.arch.DataBytes
import com.alvator.codex.CodexAggregation

import module.UserDB
import Datasets.Name

trait DatasetsExport {
  import ambience.api.DatasetsExport._

  import arch._

  def run(user: UserDB.User, req: CodexRequest): TELM[DataBytes]
}

object DatasetsExport {
  /**
   * Pairs a dataset field with the label it gets in the export.
   */
  final case class Column(field: String, label: String)

  final case class CodexRequest(ds: Name, mimeType: String, title: Option[String],
                                columns: List[Column], steps: List[CodexAggregation.Step])
}
