package ambience
package reportportal

/**
 * Maps status "Replied" to "Completed"; any other string passes through unchanged.
 */
object FixStatus {
  def apply(s: String): String = s match {
    case "Replied" => "Completed"
    case _ => s
  }
}
