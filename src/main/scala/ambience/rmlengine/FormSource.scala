/*
 * Abstraction that answers a parameter lookup with a stream of strings.
 */
package ambience
package rmlengine

import com.alvator.arch.param.LookupInfo

import monix.reactive._

trait FormSource {
  def lookup(lookup: LookupInfo): Observable[String]
}
