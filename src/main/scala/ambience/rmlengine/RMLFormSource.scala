/*
 * Resolves form lookups through a SimpleFormSource built for the user on first use, first renaming
 * the lookup's ds through dsNames when it has an entry.
 */
package ambience
package rmlengine

import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.LookupInfo
import monix.reactive.Observable

class RMLFormSource(user: User, dsNames: Map[String, String]) extends FormSource with LoggingHelper2 {
  lazy val simple: SimpleFormSource = new SimpleFormSource(user)

  def lookup(lookup: LookupInfo): Observable[String] =
    dsNames.get(lookup.ds) match {
      // The lookup is rebuilt with the mapped name as its first field.
      case Some(value) => simple.lookup(lookup.copy(value))
      case None        => simple.lookup(lookup)
    }
}
