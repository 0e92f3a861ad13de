/*
 * Lookup table of constants in the Lookup-Constants collection, listed as JSON.
 */
package ambience.lookup.constant

import ambience.lookup.LookupManager
import monix.eval.Task

class ConstantManager extends LookupManager("Lookup-Constants") {
  def listConstants(): Task[io.circe.Json] = listAll
}
