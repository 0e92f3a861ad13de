/*
 * Writes cell values into an xlsx workbook carried as binary "bytes" in each ETL record, and puts
 * the re-saved workbook back into the record. For each record, runOne reads the bytes and an
 * optional password, opens the workbook through LoadXlsx, turns the configured updates field into
 * a stream of Update values, and folds them into that one workbook. The record then gets the new
 * bytes and success=true. A Left from any of these steps instead leaves the bytes as they were and
 * adds success=false with the error text. The panel methods edit the single setting, the updates
 * field name, which defaults to "updates".
 */
package ambience.etl.xlsx

import java.util.Date

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.poi.ss.util.CellReference
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.mongodb.scala.bson._

import scala.jdk.CollectionConverters._
import scala.util.Try

object XlsxUpdater extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("xlsx.Updater")

  val IsoLocalDate: java.time.format.DateTimeFormatter = java.time.format.DateTimeFormatter.ISO_LOCAL_DATE

  final  case class Info(updatesField: String = "updates")
  /**
   * Defaults merged under each step's JSON, so a step that omits updatesField still decodes to
   * "updates".
   */
  val InfoJson = Info().asJson

  final case class Update(sheet: String, row: Int, col: Int, value: BsonValue)

  final case class Setup(cxt: Builder.Context, bytes: Array[Byte], password: String)
  final case class State(setup: Setup, wb: XSSFWorkbook)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // A decode failure here falls back silently to the defaults, unlike build, which reports it.
    val info = json.as[Info].toOption.getOrElse(Info())

    val updatesField = PanelItem.text("updatesField", "Updates Field", info.updatesField)
    Task(Panel(List(updatesField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // The step JSON is replaced wholesale by the decoded Info, and the decoder's message becomes
    // the Left.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // On success run is partially applied, so the same context and Info serve every record of the
    // flow.
    json.as[Info].bimap(err => error(step, err), run(cxt))
  }

  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    // mapEval handles records one at a time, in stream order, each finishing before the next
    // starts.
    _.mapEval(runOne(cxt, info))

  /**
   * The for-comprehension stops at the first Left, so a missing "bytes" field is reported before
   * the password or updates are looked at.
   */
  def runOne(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    val result = for {
      bytes      <- getBytes     (doc)
      optPassword<- getPassword  (doc)
      state      <- loadState    (Setup(cxt, bytes, optPassword))
      updates    <- getUpdates   (cxt, doc, info)
      // The fold mutates one workbook and emits only its final state; "Update failed" covers a
      // stream that yields nothing. An exception thrown inside applyUpdate produces an error
      // record holding its toString.
      state      <- EitherT(updates.foldLeft(state)(applyUpdate).firstOptionL.attempt
                      .map(_.leftMap(_.toString).flatMap(_.toRight("Update failed"))))
    } yield state

    result.value.flatMap {
      case Right(state) => buildResult(doc, state)
      case Left(err)    => Task.now(doc.updated("success"-> BsonBoolean(false), "error"-> BsonString(err)))
    }
  }

  def getBytes(doc: ETLRecord): EitherT[Task, String, Array[Byte]] =
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes)  => EitherT(Task.now(bytes.asRight        [String]))
      case _            => EitherT(Task.now("No bytes available".asLeft[Array[Byte]]))
    }

  def getPassword(doc: ETLRecord): EitherT[Task, String, String] =
    // A missing password becomes "", and surrounding whitespace is trimmed, so this step never
    // fails.
    EitherT(Task.now(doc.get[BsonString]("password").map(_.getValue.trim).getOrElse("").asRight[String]))

  def getUpdates(cxt: Builder.Context, doc: ETLRecord, info: Info): EitherT[Task, String, Observable[Update]] =
    BsonETL.get(doc, info.updatesField) match {
      case Some(bv)     => loadUpdates(cxt, doc, bv)
      case _            => EitherT(Task.now(s"No updates field ${info.updatesField}".asLeft[Observable[Update]]))
    }

  def loadState(setup: Setup): EitherT[Task, String, State] =
    // Try turns any exception from LoadXlsx, such as bad bytes or a wrong password, into its
    // toString as the error.
    EitherT(Task(Try(LoadXlsx(setup.bytes, setup.password)).toEither.bimap(_.toString, State(setup, _))))

  /**
   * Mutates state.wb in place and returns the same State; a missing sheet, row or cell is created
   * first, even when the value type is then ignored.
   */
  def applyUpdate(state: State, update: Update): State = {
    val sheet = Option (state.wb  .getSheet(update.sheet))
      .getOrElse        (state.wb  .createSheet(update.sheet))
    val row   = Option (sheet     .getRow  (update.row))
      .getOrElse        (sheet     .createRow(update.row))
    val cell  = Option (row       .getCell (update.col))
      .getOrElse        (row       .createCell(update.col))

    update.value match {
      case v: BsonString     => cell.setCellValue(v.getValue)
      // Integers are stored as doubles because a numeric cell holds only doubles.
      case v: BsonInt32      => cell.setCellValue(v.getValue.toDouble )
      case v: BsonInt64      => cell.setCellValue(v.getValue.toDouble )
      case v: BsonBoolean    => cell.setCellValue(v.getValue          )
      case v: BsonDouble     => cell.setCellValue(v.getValue          )
      // BsonDateTime holds epoch milliseconds, which become a java.util.Date.
      case v: BsonDateTime   => cell.setCellValue(new Date(v.getValue))
      case v: BsonDecimal128 => cell.setCellValue(v.doubleValue())
      case _ =>
    }
    state
  }

  def buildResult(doc: ETLRecord, state: State): Task[ETLRecord] = Task {
    // The workbook is saved with the same password it was loaded with.
    val newBytes = SaveXlsx (state.wb, state.setup.password)
    doc.updated("success" -> BsonBoolean(true ), "bytes" -> BsonBinary(newBytes))
  }

  /**
   * A single document gives zero or one update, and in an array only document elements are kept;
   * any entry lacking sheet, row, col or value is silently dropped.
   */
  def loadUpdates(cxt: Builder.Context, doc: ETLRecord, bv: BsonValue) = EitherT(Task.now {
    bv match {
      case obj: BsonDocument  =>
        Observable   .fromIterable(buildUpdate(ETLRecord(obj))    ).asRight[String]
      case arr: BsonArray     =>
        Observable   .fromIterable(arr.getValues.asScala)
          .collect  { case v: BsonDocument => ETLRecord(v)}
          .flatMap  (buildUpdateO).asRight[String]
      case chain: BsonString  =>
        loadUpdatesFromChain(cxt, chain.getValue, doc)
      case _ => s"Updates object, array or string expected. Got $bv".asLeft[Observable[Update]]
    }
  })

  def loadUpdatesFromChain(cxt: Builder.Context, chain: String, doc: ETLRecord) =
    // The string names another chain; this record is run through it, and each record it emits is
    // read as an update.
    cxt.buildChain(chain, None) match {
      case Right  (flow)  =>
        flow  (Observable.now(doc)).flatMap(buildUpdateO).asRight[String]
      case Left(err)      => err.toString.asLeft[Observable[Update]]
    }

  def buildUpdateO(doc: ETLRecord): Observable[Update] =
    Observable.fromIterable(buildUpdate(doc))

  // row and numeric col are 1-based in the record, 0-based in the workbook
  def buildUpdate(doc: ETLRecord): Option[Update] = for {
    sheet    <- doc.get[BsonString]("sheet").map (_.getValue)
    // Row 1 in the record becomes index 0.
    row      <- doc.get[BsonInt32 ]("row").map   (_.getValue - 1)
    col      <- getCol(doc)
    value    <- doc.get[BsonValue ]("value")
  } yield Update(sheet, row, col, value)

  def getCol(doc: ETLRecord): Option[Int] =
    doc.get[BsonValue]("col").flatMap {
      // Letters and numbers give the same index: "C" and 3 both map to 2, and "AA" maps to 26.
      case v: BsonString  => Some(CellReference.convertColStringToIndex(v.getValue))
      case v: BsonInt32   => Some(v.getValue - 1)
      case _              => None
    }
}
