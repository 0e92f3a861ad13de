/*
 * Resolves identifiers from a fixed immutable map; unknown names yield None.
 */
package ambience.formula

import ambience.formula.Parser.Identifier

class MapContext(map: Map[Identifier, Data.Value]) extends Context {
  def lookUpIdentifier(id: Identifier): Option[Data.Value] = map.get(id)
}
