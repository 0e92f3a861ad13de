/*
 * Serves two POST endpoints for an ETL designer UI: a LoadUI body yields a panel built by
 * PanelBuilder, and a SaveUI body yields PanelSaver's reply. Each is bound to the requesting user,
 * and a body that is absent or fails to decode gets a bad-request response.
 */
package ambience.etl.serverui

import ambience.etl.{ETLDesignerModule, ETLStep, LoadUI, SaveUI}
import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

class UIRoute(module: ETLDesignerModule) extends LoggingHelper2 {
  def toJson(reply: Either[String, ETLStep]): Json =
    // A Left error becomes a bare JSON string and a Right step becomes its encoded object, so the
    // client receives either shape.
    reply.bimap(Json.fromString, _.asJson).merge

  def routes(user: User): Vector[GravityRoute] = Vector(
    GravityRoute.pathOnly(POST, "ui/step/panel", postStepPanel(user)),
    GravityRoute.pathOnly(POST, "ui/step/save", postStepSave(user))
  )

  def postStepPanel(user: User): Handler = { (request: GravityRequest) =>
    GravityHelper.jsonT(request).map { optJson =>
      // Decode failures are dropped by toOption, so a malformed body and a missing one both reach
      // the None branch.
      optJson.flatMap(_.as[LoadUI].toOption)
    }.flatMap {
      case Some(loadUI) =>
        PanelBuilder(user, loadUI).map { panel =>
          GravityResponse.json(panel.asJson)
        }
      case None =>
        BadRequestResponseT("Can't parse request as LoadUI")
    }
  }

  def postStepSave(user: User): Handler = { (request: GravityRequest) =>
    GravityHelper.jsonT(request).map { optJson =>
      optJson.flatMap(_.as[SaveUI].toOption)
    }.flatMap {
      case Some(saveUI) =>
        PanelSaver(user, saveUI).map { reply =>
          GravityResponse.json(toJson(reply))
        }
      case None =>
        BadRequestResponseT("Can't parse request as SaveUI")
    }
  }
}
