/*
 * Finds a user's landing page. The standard supplier reads only the user's extraFields from the
 * user collection, decodes them, takes the "landingPage" string and makes it absolute. The mock
 * supplier always gives None.
 */
package ambience.services

import ambience.module.UserDB.User
import com.alvator.arch._
import com.alvator.codex
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document

trait LandingPageSupplier {
  def getLandingPage(user: User): Task[Option[String]]
}

object MockLandingPageSupplier extends LandingPageSupplier {
  override def getLandingPage(user: User): Task[Option[String]] = Task.now(None)
}

class StandardLandingPageSupplier(sc: ServiceChooser) extends LandingPageSupplier {
  implicit val scheduler: Scheduler = Scheduler.global

  override def getLandingPage(user: User): Task[Option[String]] = {
    val extraFields = codex.CodexFindOptions.projections(
      codex.CodexFindOptions.Retain("extraFields")
    )

    for {
      userCltn <- sc.userCltnT
      // If no user document matches the filter, firstOptionL gives None, so the result is None.
      optDoc   <- userCltn.findO(sc.serviceChooserRoute.userIdFilter(user.id), extraFields).firstOptionL
      // The synchronous decode runs inside Task, so any exception it throws becomes a failed Task.
      page     <- Task(getLandingPage(user, optDoc))
    } yield page
  }

  def getLandingPage(user: User, reply: Option[Document]): Option[String] =
    // Any step that yields None, such as a missing field or a non-string value, ends the chain
    // with None.
    for {
      json        <- reply.map(_.toJson())
      holder      <- sc.decodeExtraFields(user, json)
      extraFields <- holder.extraFields
      landingPage <- extraFields.get("landingPage")
      lp          <- landingPage.asString.flatMap(_.opt)
      r           <- Some(resolveLandingPage(lp))
    } yield r

  // Relative landing pages are resolved against the project's web URL
  def resolveLandingPage(lp: String): String =
    // Absolute URLs pass through unchanged. "/home" becomes WebURL + "/home", with no doubled
    // slash.
    if (lp.startsWith("http:") || lp.startsWith("https:"))
      lp
    else
      sc.projectConfig.WebURL + "/" + lp.stripPrefix("/")
}
