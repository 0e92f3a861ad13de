/*
 * Gathers the user's owned and tagged reports into one AllReports value, running the two queries
 * in sequence.
 */
package ambience
package reportportal

import ambience.module.UserDB.User
import monix.eval.Task

/**
 * Get reports owned by or shared with this user.
 */
object GetReports {
  import Collections.repository2._
  import GetMyReports.MyReport
  import GetTaggedReports.MyTaggedReport

  final case class AllReports(
    my: List[MyReport],
    tagged: List[MyTaggedReport]
  )

  def apply(user: User): Task[AllReports] = {
    for {
      // One checker is built first and passed to both queries, rather than being primed separately
      // for each.
      checker <- getPrimedAccessChecker(user)
      my <- GetMyReports(checker)
      tagged <- GetTaggedReports(checker)
    } yield { AllReports(my, tagged) }
  }

}
