/*
 * Declares a lookup that streams string values for a given lookup description.
 */
package ambience.docxengine

import com.alvator.arch.param.LookupInfo
import monix.reactive.Observable

trait FormSource {
  def lookup (lookup: LookupInfo): Observable[String]
}
