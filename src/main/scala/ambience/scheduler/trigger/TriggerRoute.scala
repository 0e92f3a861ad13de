/*
 * Serves trigger documents through the generic UUID document route. Users with the "mod-scheduler"
 * privilege get all triggers, and everyone else gets only the triggers they own.
 */
package ambience
package scheduler
package trigger

import codex.UUIDDocumentRoute

import ambience.module.UserDB.User

class TriggerRoute(triggerManager: TriggerManager)
  extends UUIDDocumentRoute(triggerManager, "mod-scheduler")
{
  import com.alvator.gravity._
  import monix.eval.Task

  override def getData(user: User)(request: GravityRequest): Task[GravityResponse] =
    if (user.privileges.contains("mod-scheduler"))
      all(user)
    else
      onlyOwned(user)

  def onlyOwned(user: User): Task[GravityResponse] =
    triggerManager.getOwned(user).map(GravityResponse.json)
}
