/*
 * Stores each user's recent hyperlinks in the "recent-files" array of their user document, with
 * operations to read the list, clear it and add to it, including a form handler that takes a label
 * and url. Adding removes any matching entry and then pushes the new one to the front, capped at a
 * configured size. A revisited link therefore moves to the top instead of appearing twice.
 */
package ambience.services

import ambience.*
import ambience.framework.AdminCollections
import ambience.gravity.GravityHelper
import ambience.module.UserDB
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexFindOptions, CodexUpdate}
import com.alvator.gravity.{Gravity, GravityResponse}
import com.typesafe.config.Config
import com.alvator.arch.LoggingHelper2
import io.circe.derivation.*
import io.circe.generic.auto.*
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString, BsonTransformer}

object RecentFilesHandler extends LoggingHelper2:
  import AdminCollections.usersT
  import BsonTransformer.*
  import CodexFindOptions.*
  import CodexUpdate.*
  import ServiceChooserRoute.userIdFilter

  /**
   * Read from configuration on first use and used as the cap in doAddRecentFile.
   */
  lazy val RecentFilesCount = Elixir.get[Config].getInt("ambience.web.recent-files-count")

  /**
   * A missing user, or a stored array that fails to decode, gives an empty list rather than a
   * failed Task.
   */
  def getRecentFiles(user: UserDB.User): Task[List[Hyperlink]] =
    val recentFiles = projections(Retain("recent-files"))
    for
      userCltn <- usersT
      reply <- userCltn.findO(userIdFilter(user.id), recentFiles).firstOptionL
    yield reply.map(_.toJson())
      .map(json => io.circe.parser.decode[ServiceChooser.RecentFileLinks](json) match
        case Right(rf) => rf.`recent-files`
        case Left(_) => Nil
      )
      .getOrElse(Nil)

  def deleteRecentFiles(user: UserDB.User): Task[Unit] =
    // Clears the list by overwriting the field with an empty array.
    val remove = Set("recent-files", BsonArray())
    usersT.flatMap(_.updateOneT(userIdFilter(user.id), remove)).map(_ => ())

  def addRecentFile(user: UserDB.User): Gravity.Handler =
    GravityHelper.formItems("label", "url"): (label: String, url: String) =>
      _ =>
        for
          _ <- Task { log.info(s"Starting add-recent-files with label=$label and url=$url") }
          _ <- addRecentFile(user, Hyperlink(label, url))
        yield
          GravityResponse()

  def addRecentFile(user: UserDB.User, hyperlink: Hyperlink): Task[Unit] =
    val obj = BsonDocument("label" -> BsonString(hyperlink.label), "url" -> BsonString(hyperlink.url))

    // Remove any existing entry first, then push it to the front of the capped list
    for
      _ <- Task { log.info(s"Adding user ${user.name} recent file $hyperlink") }
      // The removal must run before the push, or it would also delete the entry just added.
      _ <- doRemoveRecentFile(user, obj)
      _ <- doAddRecentFile(user, obj)
    yield ()

  private def doRemoveRecentFile(user: UserDB.User, hyperlink: BsonDocument): Task[Unit] =
    // Pulls every element matching this label and url.
    val remove = Pull("recent-files", hyperlink)
    for
      userCltn <- usersT
      result <- userCltn.updateOneT(userIdFilter(user.id), remove)
    yield ()

  private def doAddRecentFile(user: UserDB.User, hyperlink: BsonDocument): Task[Unit] =
    // Position 0 prepends the entry, and max limits the list to RecentFilesCount entries.
    val addOptions = PushOptions(position = Some(0), max = Some(RecentFilesCount))
    val add = PushEach("recent-files", addOptions, hyperlink)
    for
      userCltn <- usersT
      result <- userCltn.updateOneT(userIdFilter(user.id), add)
    yield ()
