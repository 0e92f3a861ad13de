/*
 * A context with no bindings: every identifier lookup returns None.
 */
package ambience.formula

object EmptyContext extends Context {
  def lookUpIdentifier(id: Parser.Identifier): Option[Data.Value] = None
}
