/*
 * Each incoming record is turned into a batch job run and then returned with that job's outcome
 * attached. Field names held in Info say where each record stores the chain set name, the chain
 * name and optional parameters. The build method decodes Info from the step JSON and returns the
 * per-record flow. The inner run looks up the context owner and the chain set id, calls the jobs
 * API, and buildResults adds the outcome under "runJob". buildPanel and savePanel edit the same
 * Info settings.
 */
package ambience.etl.structure

import cats.implicits._
import monix.eval.Task
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.bson.BsonDocument
import monix.reactive.Observable
import monix.reactive.subjects.PublishSubject
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage

import ambience.api.Jobs
import ambience.etl._
import ambience.etl.Builder.Context
import ambience.etl.ChainSetManager
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.ChainSetLoader
import ambience.module.UserDB
import ambience.panel.Panel
import ambience.module.UserDB.User

object RunJob extends PanelBuilder {

  final case class Info
  ( chainSetField: String = ""
  , chainNameField: String = ""
  , parametersField: String = ""
  , continueOnError: Boolean = false
  )

  final case class InfoValues
  ( chainSetName: String
  , chainName: String
  , parameters: Json
  )

  final case class Results
  ( status: String
  , doc: Document
  )

  val InfoJson: Json = Info().asJson

  val stepType = ETLStepType("structure.RunJob")

  lazy val jobsAPI        = Elixir.get[Jobs]
  lazy val userDB         = Elixir.get[UserDB]
  lazy val chainSetManager = Elixir.get[ChainSetManager]

  def build(cxt: Context, step: ETLStep)
  : Either[BuildError, BsonFlow] = {
    // Merging over the defaults lets step JSON omit any field; for example {"chainSetField":"cs"}
    // decodes to Info("cs", "", "", false).
    val json = InfoJson.deepMerge(step.json)
    json.as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info))
  }

  def run(cxt: Context)(info: Info)
         (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // completing the stopper ends the stream after a failed job
    val stopper = PublishSubject[Unit]()
    from.takeUntil(stopper).flatMap { doc =>
      val noAccess = "Can't access mandatory chainSet, chainName or parameter fields"
      // All three values must be present, so a missing or non-string name field, or a parameters
      // field that is not a document or fails conversion, yields None. An empty parametersField
      // sends an empty JSON object instead.
      val optInfoValues = for {
        chainSet   <- doc.get[BsonString](info.chainSetField).map(_.getValue)
        chainName  <- doc.get[BsonString](info.chainNameField).map(_.getValue)
        parameters <-
          if (info.parametersField.isEmpty) Some(EmptyJsonObject)
          else doc.get[BsonDocument](info.parametersField).flatMap(BsonToJson.apply)
      } yield InfoValues(chainSet, chainName, parameters)
      optInfoValues.fold[Observable[ETLRecord]] {
        // No job runs for such a record; it is only logged as a warning, and whatever logRecord
        // yields is emitted.
        Observable.fromTask(cxt.logRecord(doc, LogMessage.Warn(noAccess)))
      } { infoValues =>
        run(cxt, doc, infoValues).flatMap { results =>
          val task =
            // Only the exact status "Completed" counts as success. Any other status, such as
            // "Failed", is logged at debug level and completes the stopper so later records are
            // not processed, unless continueOnError is set.
            if (results.status == "Completed" || info.continueOnError) Task.unit
            else {
              val msg = s"Job ${infoValues.chainSetName} ${infoValues.chainName} failed with status ${results.status}"
              cxt.logT(LogMessage.Debug(msg)) map { _ => stopper.onComplete() }
            }
          Observable.fromTask(task.as(results.doc))
        }
      }
    }
  }

  def run(cxt: Context, doc: Document, infoValues: InfoValues): Observable[Results] = {

    val result = for {
      // A missing user or an unknown chain set raises an error in the Task, which fails the whole
      // Observable rather than being logged for just that record.
      user         <- UserDB.filterEnabled(userDB.getUserById(cxt.credentials.ownerId)).flatMap(
        _.map(Task.now).getOrElse(Task.raiseError(new RuntimeException(s"No user ${cxt.credentials.ownerId} found"))))
      chainSetId   <- getChainSetId(user, ChainSetName(infoValues.chainSetName)).flatMap(
        _.map(Task.now).getOrElse(Task.raiseError(new RuntimeException(s"No chain ${infoValues.chainSetName} found"))))
      _            <- cxt.logT(LogMessage.Info("Running " + chainSetId + ", " + infoValues.chainName))
      request      <- Task.now(Jobs.RunRequest(chainSetId.chainsetId, infoValues.chainName, infoValues.parameters, None, ""))
      jd           <- jobsAPI.runBatch(user, request)
      results      =  buildResults(doc)(jd)
    } yield results

    Observable.fromTask(result)
  }

  def getChainSetId(user: User, name: ChainSetName): Task[Option[ChainSetId]] =
    ChainSetLoader
      .getRawChainSet(user, name)
      .map(_.map(cs => ChainSetId(cs._id)))

  def buildResults(doc: Document)(jd: Jobs.JobDefinition): Results = {

    val extras = Document(
      "jobId"       -> BsonString(jd.id.value)
    , "started"     -> BsonDateTime(jd.started)
    , "recordCount" -> BsonInt64(jd.recordCount)
    , "status"      -> BsonString(jd.status)
    )

    // The "stopped" time is added only when the job definition carries one.
    val runJobDoc = jd.stopped match {
      case Some(stopped) => extras.updated("stopped" -> BsonDateTime(stopped))
      case None => extras
    }

    // Any "runJob" field already on the record is replaced.
    Results(jd.status, doc.updated("runJob", runJobDoc))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // Step JSON that will not decode falls back to the defaults, so the panel still opens.
    val info = json.as[Info].toOption.getOrElse(Info())

    val chainSetName = PanelItem.text(
      "chainSetField", "ChainSet Field", info.chainSetField)
    val chainName = PanelItem.text(
      "chainNameField", "Chain Field", info.chainNameField)
    val parameters = PanelItem.text(
      "parametersField", "Parameters Field", info.parametersField)
    val continueOnError = PanelItem.checkbox(
      "continueOnError", "Continue on Error", info.continueOnError)

    Task.now {
      Panel(
        List(chainSetName, chainName, parameters, continueOnError)
      )
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
  : Task[Either[String, ETLStep]] = Task {
    // The step JSON is replaced wholesale by the re-encoded Info, which drops any other keys. A
    // decode failure returns circe's message as Left.
    results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
  }
}
