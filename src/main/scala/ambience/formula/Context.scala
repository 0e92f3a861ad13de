/*
 * Abstracts identifier lookup so formulas can resolve names to values.
 */
package ambience.formula

import ambience.formula.Parser.Identifier

trait Context {
  def lookUpIdentifier(id: Identifier): Option[Data.Value]
}
