/*
 * Supplies UI colors: the registry's full map, or one picked per string key.
 */
package ambience.api

import com.alvator.ui.StandardColors.{DEFAULT_COLOR, COLORS}
import com.alvator.ui._
import monix.eval.Task

object Colors {

  def getAll: Task[Map[String, Color]] =
    ColorsRegistry.getAll()

  /**
   * The same key always maps to the same color; lift turns any negative index from Math.abs
   * overflow into DEFAULT_COLOR.
   */
  def hashColor(key: String): Color =
    COLORS
      .lift(Math.abs(key.hashCode - 16) % COLORS.length)
      .getOrElse(DEFAULT_COLOR)
}
