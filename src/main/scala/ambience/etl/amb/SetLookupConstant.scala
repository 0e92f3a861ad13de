/*
 * An ETL step that, for each record, reads a constant's name and value from two configured fields
 * and stores the value as a compact JSON string in the "Lookup-Constants" collection. Each record
 * goes through a chain of checks inside EitherTELM: privilege, name, existence, value, JSON
 * conversion and save, and the first Left stops the chain. A successful record passes on
 * unchanged, and a failed one is logged through the context. The panel methods read and write the
 * same Info settings that build decodes from the step's JSON.
 */
package ambience
package etl
package amb

import ambience.arch.{EitherTELM, RUnit, TELM, TELMU, TRUnit}
import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.Builder.Context
import ambience.module.UserDB.User
import ambience.panel.Panel
import cats.implicits._
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Success}
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDateTime
import org.mongodb.scala.bson.BsonString

// Input must have a field whose value is the name of the constant and a field that has the constant value
// The constant value can be any bson type.  It is stored as a JSON string but with Extended Json so
// bson type information is maintained.
// By default if the constant name already exists the step will error
object SetLookupConstant extends PanelBuilder {

  /**
   * The defaults let the panel show an empty form when the step JSON can't be decoded, and
   * overwrite false makes an existing name fail the record.
   */
  case class Info(nameField: String = "", valueField: String = "", overwrite: Boolean = false)

  lazy val constantsCltnT: Task[CodexCollection] =
    // memoize runs the collection lookup once and shares the result between checkExists and
    // saveLookupConstant.
    Elixir.get[CodexDB].getCodexCollection("Lookup-Constants").memoize

  val stepType = ETLStepType("amb.SetLookupConstant")

  // Build

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {

    // A decode failure becomes a BuildError; otherwise run is applied to the context and Info,
    // leaving the flow function.
    step.json.as[Info].bimap (
      err => error(step, err),
      info => run(cxt)(info)
    )
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time, in order.
    from.mapEval(doc => run(cxt, info, doc))

  def run(cxt: Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    val ret = for {
      _        <- EitherTELM(hasLookupPrivilege(cxt.user))
      name     <- EitherTELM(Task(BsonETL.getString(doc, info.nameField).toRight(LogMessage.Error(s"Missing name field ${info.nameField}"))))
      // Existence is checked before the value is read, so a duplicate name is reported even when
      // the value field is also missing.
      _        <- EitherTELM(checkExists(info, name))
      value    <- EitherTELM(Task(BsonETL.get(doc, info.valueField).toRight(LogMessage.Error(s"Missing value field ${info.valueField}"))))
      jsonStrg <- EitherTELM(Task(BsonToJson.toJson(value).toRight(LogMessage.Error("Can't save as Json constant"))))
      _        <- EitherTELM(saveLookupConstant(cxt, name, jsonStrg))
    } yield doc

    ret.value.flatMap {
      case Right(d)  => Task.now(d)
      // The record with an added "error" string field goes to logRecord along with the message,
      // and logRecord's result is emitted in place of the record.
      case Left(err) => cxt.logRecord(doc.updated("error" -> BsonString(err.msg)), err)
    }
  }

  def hasLookupPrivilege(user: User): TELMU =
    if (user.privileges.contains("mod-lookup")) TRUnit
    else Task.now(Left(LogMessage.Error("mod-lookup privilege required")))

  def checkExists(info: Info, name: BsonString): TELMU = {
    if (!info.overwrite)
      for {
        cltn     <- constantsCltnT
        // Only whether any document with this name exists matters.
        optDoc   <- cltn.findOneO(CodexFilter.Eq("name", name)).firstOptionL
        exists   <- Task(optDoc.isDefined)
      } yield {
        if (exists) Left(LogMessage.Error("Constant already exists")) else RUnit
      }
    else TRUnit
  }

  def saveLookupConstant(cxt: Context, name: BsonString, json: Json): TELM[Unit] = {
    val now: BsonDateTime = new BsonDateTime(System.currentTimeMillis)

    val doc = ETLRecord (
      "_id"          -> java.util.UUID.randomUUID.toString,
      "name"         -> name,
      "jsonString"   -> json.noSpaces,
      "lastModified" -> now
    )
    for {
      cltn <- constantsCltnT
      // With overwrite on, this replaces the old constant by name; each save gets a fresh random
      // UUID _id.
      _    <- cltn.deleteOneT (CodexFilter.Eq("name", name))  // safe because data check already done if overwrite false
      _    <- cltn.insertOneT(doc)
      // The audit runs only after the insert succeeds.
      _    <- Task(audit(cxt.user, name.getValue, json))
    } yield RUnit
  }

  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]

  def audit(user: User, name: String, json: Json): Unit = {
    val component = Component ("ETL", stepType)
    val action    = Success(name, json.noSpaces)
    val msg       = AuditMessage (user.name, component, action)

    auditAppender.append(msg)
  }

  // Panels

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that can't be decoded falls back to the defaults instead of failing.
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())

    val fromField = PanelItem.text("nameField", "Lookup Name Field", info.nameField)
    val toField   = PanelItem.text("valueField", "Lookup Value Field", info.valueField)
    val overwriteField = PanelItem.checkbox("overwrite", "Allow Overwrite", info.overwrite)

    Task(Panel(List(fromField, toField, overwriteField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // On failure the circe message is returned; on success the step's JSON is replaced by the
      // re-encoded Info, so only its three fields are kept.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
}
