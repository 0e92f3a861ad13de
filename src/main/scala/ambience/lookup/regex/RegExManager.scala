/*
 * Lookup table of regular expressions in the Lookup-RegExs collection, listed as JSON.
 */
package ambience.lookup.regex

import ambience.lookup.LookupManager
import monix.eval.Task

class RegExManager extends LookupManager("Lookup-RegExs") {
  def listRegExs: Task[io.circe.Json] = listAll
}
