/*
 * Serves two user-scoped routes for the landing page: one that reports the user's stored landing
 * page with the dashboards they may open, and a POST that stores a new landing page. Both read or
 * write the extraFields.landingPage value on the user's document, looked up through the same id
 * filter. Dashboard names and URLs come from the Dashboards collection, and only when the module
 * reports Ambience.
 */
package ambience.usersettings

import com.alvator.gravity.Gravity._
import ambience.framework.AdminCollections.usersT
import ambience.gravity.GravityHelper._
import ambience.module.ModuleControl
import ambience.module.UserDB.User
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexFindOptions}
import com.alvator.codex.CodexFindOptions.Retain
import com.alvator.codex.CodexUpdate.Set
import CodexFilter.{Eq, Exists, And}
import com.alvator.gravity._
import io.circe.generic.auto._
import io.circe.parser
import io.circe.syntax._
import io.circe._
import monix.eval.Task
import monix.execution.Scheduler
import ambience.codex.URFilter._
import org.bson.BsonInt32
import org.mongodb.scala.bson.{BsonBoolean, BsonObjectId, BsonString}
import ChangeLandingPage._
import com.alvator.arch.{Elixir, LoggingHelper2}

object ChangeLandingPage {
  final case class ExtraFieldsHolder(extraFields: Option[Map[String, Json]])
}

class ChangeLandingPage(codexDB: CodexDB) extends LoggingHelper2 {
  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  val userCltnT: Task[CodexCollection] = usersT
  /**
   * Memoized, so the collection lookup runs once and later route calls reuse it.
   */
  val dashboardCltnT: Task[CodexCollection] = codexDB.getCodexCollection("Dashboards").memoize
  /**
   * Read once at construction; when false, every dashboard map is empty.
   */
  val hasDashboards: Boolean = Elixir.get[ModuleControl].isAmbience

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path("landing-page-config", landingPageConfig(user)),
    GravityRoute.pathOnly(POST, "change-landing-page", changeLandingPage(user))
  )

  /**
   * The landing page is fetched first and the dashboard map second, then both are combined and
   * returned as JSON.
   */
  def landingPageConfig(user: User): Handler = { request =>
    for {
      landingPage <- getLandingPage(user)
      dashboardMap <- getDashboardMap(user)
      cfg = LandingPageConfig(landingPage, dashboardMap)
    } yield GravityResponse.json(cfg.asJson)
  }

  /**
   * Takes the required "url" form item; the update's result is discarded and OkResponse is sent
   * after it completes.
   */
  def changeLandingPage(user: User): Handler = formItems("url") { url => _ =>
    setLandingPage(user, url).map(_ => OkResponse)
  }

  def getLandingPage(user: User): Task[String] = {
    import CodexFilter.CodexBsonValue.{doc => bdoc, _}
    // A missing document, a decode failure, an absent key or a non-string value each give an empty
    // string.
    for {
      coll <- userCltnT
      optDoc <- coll.findO(userIdFilter(user.id))(CodexFindOptions.projections(Retain("extraFields"))).firstOptionL
      landingPage = for {
        doc <- optDoc
        fieldsHolder <- decodeExtraFields(user, doc.toJson())
        extraFields <- fieldsHolder.extraFields
        lp <- extraFields.get("landingPage")
        landingPage <- lp.asString
      } yield landingPage
    } yield landingPage.getOrElse("")
  }

  def setLandingPage(user: User, url: String): Task[Unit] = {
    log.info(s"Changing user ${user.name} landing page to : $url")
    for {
      coll <- userCltnT
      ur <- coll.updateOneT(userIdFilter(user.id), Set("extraFields.landingPage", BsonString(url)))
    } yield ()
  }

  def decodeExtraFields(user: User, jsonString: String): Option[ExtraFieldsHolder] = {
    import parser._
    decode[ExtraFieldsHolder](jsonString) match {
      case Right(f) => Some(f)
      case Left(err) =>
        log.warn(s"getLandingPage(${user.name}: $err")
        None
    }
  }

  /**
   * Only enabled documents that have a name field match, so disabled users read "" and their
   * updates change nothing.
   */
  private def userIdFilter(id: String): CodexFilter = And(Eq("_id", BsonObjectId(id)), Eq("enabled", BsonBoolean(true)), Exists("name"))

  private def getDashboardMap(user: User): Task[Map[String, String]] = {
    if (hasDashboards) {
      getAccessFilter(user).flatMap { filter =>
        for {
          coll <- dashboardCltnT
          // A document missing a string _id or name is dropped, and a missing version counts as 1.
          // Because of toMap, when two dashboards share a name the later one wins.
          reply <- coll.findO(filter)(CodexFindOptions.projections(Retain("_id", "name", "version"))).toListL
          ids = reply.flatMap { doc =>
            import CodexFilter.CodexBsonValue.{doc => _, _}
            for {
              id      <- doc.get[BsonString]("_id").map(_.getValue)
              name    <- doc.get[BsonString]("name").map(_.getValue)
              version = doc.get[BsonInt32]("version").map(_.getValue).getOrElse(1)
              url     = dashboardUrl(version, id)
            } yield name -> url
          }.toMap
        } yield ids
      }
    }
    else Task.now(Map.empty[String, String])
  }

  /**
   * Version 2 maps to dashboard2/<id>/index.html; any other value, such as 1 or 3, maps to
   * dashboard/<id>/index.html.
   */
  protected def dashboardUrl(version: Int, id: String): String = {
    if (version == 2) s"dashboard2/$id/index.html" else s"dashboard/$id/index.html"
  }
}
