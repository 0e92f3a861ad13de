/*
 * Coloured labels with optional tips, grouped in a list.
 */
package ambience

import com.alvator.ui.Color

final case class Lozenge(label: String, color: Color, optTip: Option[String] = None)
final case class Lozenges(list: List[Lozenge]) {
  /**
   * Labels a and b give [a],[b]; an empty list gives [].
   */
  lazy val label: String = list.map(_.label).mkString("[", "],[", "]")
}
