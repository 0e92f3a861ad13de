/*
 * Turns each incoming record into a queue job request, writes it to the system queue and tags the
 * record with the returned id as "queueId". build decodes the step's JSON into Info and returns a
 * flow that runs doRun on every record. doRun takes the request from the configured field, fills
 * in defaults and derived fields, checks for jobType and then enqueues. The augmentation steps run
 * as a fixed chain of Tasks, each receiving the previous step's output. The panel methods read and
 * save the same Info.
 */
package ambience.etl.queue

import scala.util.Try

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDateTime
import org.bson.BsonInt32
import org.bson.BsonInt64
import org.bson.BsonValue
import org.bson.json.JsonMode
import org.bson.json.JsonWriterSettings
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.BsonString

import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexFindOptions
import com.alvator.codex.CodexFindOptions.Retain
import com.alvator.coredata.Iso8601

import ambience.bson.BsonETL
import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.ChainSetId
import ambience.etl.ChainSetName
import ambience.etl.ETLCollections
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import ambience.queue.QId
import ambience.queue.QueueManager

object AddToQueue extends PanelBuilder with LoggingHelper2 {
	val JSW: JsonWriterSettings = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build()
	
	val stepType = ETLStepType("queue.AddToQueue")
	
	//--s panel building ---------------------------------------------------------------------------------------------//
	
	case class Info(requestField: String = "request")
	
	/** Build a panel to display information */
	override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
		// If the step JSON does not decode, the panel falls back to the default Info, so it can
		// still be shown and edited.
		val info = step.json.as[Info].toOption.getOrElse(Info())
		val request = PanelItem.text("requestField", "Request Field", info.requestField)
		Task(Panel(List(request)))
	}
	
	/** Save the info. */
	def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
		// On success the decoded Info replaces the step's whole JSON; a decode failure becomes a
		// plain error message.
		results.as[Info] match {
			case Left(err)   => Left(err.message)
			case Right(info) => Right(step.copy(json = info.asJson))
		}
	}
	
	//--s building ---------------------------------------------------------------------------------------------------//
	
	def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
		// Unlike buildPanel, undecodable step JSON here fails the build instead of falling back to
		// defaults.
		step.json.as[Info] match {
			case Left(err)   => Left(error(step, err))
			case Right(info) => Right { (from: Observable[ETLRecord]) => run(cxt)(info)(from) }
		}
	}
	
	def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
		// mapEval waits for each record's Task before starting the next, so records keep their
		// order and queue writes happen one at a time.
		from.mapEval { doc => doRun(cxt, info)(doc) }
	
	def doRun(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
		// An empty field name means the record itself is the request; otherwise the field must
		// hold a subdocument, and any other value counts as not found.
		val optRequest = if (info.requestField.isEmpty) Some(doc) else getDocument(doc, info.requestField)
		optRequest match {
			case None              => cxt.logRecord(doc, LogMessage.Error("Request not found"))
			case Some(baseRequest) =>
				augment(cxt, baseRequest).flatMap { request =>
					requestError(request) match {
						// Errors are logged against the original record, not the augmented
						// request.
						case Some(error) => cxt.logRecord(doc, LogMessage.Error(error))
						case None        =>
							// Only the augmented request is enqueued; the emitted record is the
							// original plus queueId, without the augmented fields.
							for {qid <- runRequest(request)} yield doc.updated("queueId" -> BsonString(qid.value))
					}
				}
		}
	}
	
	//--s augmenting -------------------------------------------------------------------------------------------------//
	
	def augment(cxt: Builder.Context, request: ETLRecord):Task[ETLRecord] = {
		// augmentUserAndEmail and augmentPath overwrite any user, email or path already in the
		// request.
		augmentLoop(List(augmentPriority, augmentRunAfter, augmentParameters, augmentChainSetId, augmentUserAndEmail(cxt),
			augmentPath))(request)
	}
	
	/** Applies each step in turn, feeding each result into the next step. */
	def augmentLoop(steps: List[ETLRecord => Task[ETLRecord]])(request: ETLRecord): Task[ETLRecord] = {
		steps match {
			case Nil       => Task.now(request)
			case h :: tail => h(request).flatMap { r => augmentLoop(tail)(r) }
		}
	}
	
	def augmentPriority(request: ETLRecord): Task[ETLRecord] = Task {
		// A jobPriority read as BsonInt32 is kept; otherwise the queue's default priority is set.
		request.get[BsonInt32]("jobPriority") match {
			case Some(priority) => request
			case None           => request.updated("jobPriority", QueueManager.DefaultPriority)
		}
	}
	
	def augmentRunAfter(request: ETLRecord): Task[ETLRecord] = Task {
		def setRunAfter(ms: Long): ETLRecord = request.updated("runAfter" -> BsonDateTime(ms))
		
		// ISO 8601 strings and Int64 epoch milliseconds become BSON dates, e.g. Int64 1000 becomes
		// BsonDateTime(1000). Unparseable strings and other types are left as they are.
		request.get[BsonValue]("runAfter") match {
			case Some(runAfter: BsonString) =>
				Iso8601.parse(runAfter.getValue).map(setRunAfter).getOrElse(request)
			case Some(runAfter: BsonInt64)  => setRunAfter(runAfter.getValue)
			case _                          => request
		}
	}
	
	def augmentParameters(request: ETLRecord): Task[ETLRecord] = Task {
		request.get[BsonString]("parameters") match {
			// A JSON string such as "{\"a\":1}" becomes the subdocument {a: 1}; if parsing throws,
			// the original string is kept.
			case Some(bs) => Try(request.updated("parameters" -> BsonDocument(bs.getValue))).getOrElse(request)
			case None     => request
		}
	}
	
	def augmentChainSetId(request: ETLRecord): Task[ETLRecord] = {
		// The lookup happens only when a name is given and no id is present yet; if no chain set
		// matches, the request is left without chainSetId.
		if (request.contains("chainSet") && !request.contains("chainSetId")) {
			request.get[BsonString]("chainSet") match {
				case None     => Task.now(request)
				case Some(cs) => lookupChainSetId(ChainSetName(cs.getValue)) map {
					case Some(csId) => request.updated("chainSetId" -> BsonString(csId.chainsetId))
					case None       => request
				}
			}
		} else Task.now(request)
	}
	
	/** Copy user information (id + email) out of the context */
	def augmentUserAndEmail(cxt: Builder.Context)(request: ETLRecord): Task[ETLRecord] = Task {
		request.updated("user" -> BsonString(cxt.user.id), "email" -> BsonString(cxt.user.email))
	}
	
	def augmentPath(request: ETLRecord): Task[ETLRecord] = Task {
		val update = for {
			// The path is set only when both fields are strings, e.g. chainSet "sales" and
			// chainName "daily" give "sales:daily".
			chainSet  <- request.get[BsonString]("chainSet").map(_.getValue)
			chainName <- request.get[BsonString]("chainName").map(_.getValue)
		} yield request.updated("path" -> (chainSet + ":" + chainName))
		update.getOrElse(request)
	}
	
	def lookupChainSetId(cs: ChainSetName): Task[Option[ChainSetId]] = {
		// Matches by name, keeps only _id, and takes the first match; an _id that is not a string
		// yields None.
		val filter = CodexFilter.Eq("name", BsonString(cs.chainsetName))
		val options = CodexFindOptions.projections(Retain("_id"))
		ETLCollections.chainsetsCltnT.flatMap { cltn =>
			for {optDoc <- cltn.findO(filter, options).firstOptionL}
				yield for {
					doc <- optDoc
					id  <- doc.get[BsonString]("_id")
				} yield ChainSetId(id.getValue)
		}
	}
	
	def requestError(request: ETLRecord): Option[String] = {
		// This check runs after augmentation and accepts only a string jobType; any other type
		// counts as missing.
		if (request.get[BsonString]("jobType").isDefined) None else Some("Missing jobType")
	}
	
	//--s queue utils ------------------------------------------------------------------------------------------------//
	
	def runRequest(request: ETLRecord): Task[QId] = QueueCategory.systemQueueManager.writeRequest(request)
	
	//--s bson utils -------------------------------------------------------------------------------------------------//
	
	def getDocument(parent: ETLRecord, name: String): Option[ETLRecord] = {
		// Yields None both when the value is absent and when it is present but not a document.
		BsonETL.get(parent, name) match {
			case Some(doc: BsonDocument) => Some(ETLRecord(doc))
			case _                       => None
		}
	}
}
