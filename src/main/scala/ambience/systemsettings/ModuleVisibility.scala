package ambience
package systemsettings

import ambience.gravity.GravityHelper.withJsonBody
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter.Eq
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler, OkResponse}
import com.alvator.gravity.GravityResponse
import io.circe.syntax._
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

/**
 * The ids of the modules hidden from the service chooser: the list "hidden" of the document "ModuleVisibility" in
 * the collection "Ambience" (read there by services.ServiceChooserRoute).
 */
object ModuleVisibility extends LoggingHelper2 {

  val Id = "ModuleVisibility"
  private val Filter = Eq("_id", BsonString(Id))

  private def cltnT = Elixir.get[CodexDB].getCodexCollection("Ambience")

  /** The hidden module ids as a JSON array. */
  def getModulesHidden(user: User): Handler = _ =>
    cltnT.flatMap(_.findOneO(Filter).firstOptionL).map { optDoc =>
      val hidden = optDoc.flatMap(_.get[BsonArray]("hidden")).toList.flatMap(_.getValues.asScala)
        .collect { case s: BsonString => s.getValue }
      GravityResponse.json(hidden.asJson)
    }

  /** Replaces the hidden module ids with the posted JSON array of ids. */
  def postModulesHidden(user: User): Handler = withJsonBody { json => _ =>
    json.as[List[String]] match {
      case Right(ids) =>
        log.info(s"${user.name} hides modules ${ids.mkString(", ")}")
        val doc = Document("_id" -> BsonString(Id), "hidden" -> BsonArray.fromIterable(ids.map(BsonString(_))))
        cltnT.flatMap(_.upsertOneT(Filter, doc)).as(OkResponse)
      case Left(_) => BadRequestResponseT("A list of module ids expected")
    }
  }
}
