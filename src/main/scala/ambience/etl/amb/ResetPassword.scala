package ambience.etl.amb

import ambience.api.Identity
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl._
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonString}

/**
  * A BsonFlow that resets the password of the user named in the configured user field of each record.
  *
  * The user running the flow must have the privilege "mod-identity"; without it, records are passed on unchanged.
  * Otherwise the configured user field must contain the username of an existing identity
  * (i.e. user account).
  *
  * If the field is missing, the identity is not found or the reset fails, a warning is logged together with the
  * record, which gets an "error" field.
  */
object ResetPassword extends PanelBuilder {
  case class Info(userField: String = "user")

  override val stepType = ETLStepType("amb.ResetPassword")

  val TRUE: BsonBoolean = BsonBoolean(true)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step, _), info => { (from: Observable[ETLRecord]) => run(cxt)(info)(from) })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that does not decode still opens a panel, filled with the Info defaults.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val key = PanelItem.text("userField", "User Field", info.userField)
    Task(Panel(List(key)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Results that do not decode are rejected with the decoder's message, leaving the step
    // unchanged.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  //----------------------------------- Implementation

  lazy val identityApi: Identity = Elixir.get[Identity]

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The privilege is checked once per run, before any record is read, not once per record.
    Observable.fromTask(hasModIdentity(cxt)) flatMap { ok =>
      // flatMap here is concatMap, so resets run one record at a time and output order matches
      // input order.
      from flatMap { doc =>
        // Without the privilege, records pass through unchanged and get no error field.
        val out = if (ok) Observable.fromTask(run(cxt, info, doc)) else Observable(doc)
        out map { record => record }
      }
    }
  }

  def hasModIdentity(cxt: Builder.Context): Task[Boolean] =
    PrivilegeHelper.withPrivilege(cxt, "mod-identity") map (_.isDefined)

  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    val either: EitherT[Task, String, Unit] = for {
      userName     <- EitherT(Task(doc.get[BsonString](info.userField).map(_.getValue).toRight(s"No string field ${info.userField} available")))
      identityInfo <- EitherT(identityApi.lookupUserInfo(Identity.Username(userName)).map(_.toRight(s"Identity $userName not found")))
      _            <- EitherT(identityApi.resetPassword(identityInfo.id).map(_.map(_.value)).map(_.toLeft(()))) // an error message from the reset becomes the Left side
    } yield ()

    // Any failure, whether no user name, an unknown identity or a reset error, stops the remaining
    // steps for that record. The record returned by logRecord, carrying the message in "error", is
    // then emitted.
    either.value flatMap {
      case Right(_)   => Task.now(doc)
      case Left(msg)  => cxt.logRecord(doc.updated("error" -> BsonString(msg)), LogMessage.Warn(msg))
    }
  }
}
