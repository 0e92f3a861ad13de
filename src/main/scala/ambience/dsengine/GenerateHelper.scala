/*
 * Turns a datasource into an HTTP response body in CSV, JSON or XLSX form. run loads the
 * datasource with the user's authorisation, runs doRun under TimeoutLogic inside the Lifecycle job
 * runner, and turns timeouts and other failures into a bad-request response that carries a short
 * log id. doRun picks the format from the mimeType parameter and runs generation inside a job log.
 * Each generate method pushes the datasource's records through a counted data store into the
 * stream of one shared DataBytesHelper, then records byte and record counts. The job log is saved
 * and an activity entry is written in the background.
 */
package ambience
package dsengine

import api.Lifecycle
import dsengine.datastore.{CSVDataStore, JSONDataStore, XlsxDataStore}
import framework.ActivityLog
import job.{JobHelper, RecordCounter}
import module.UserDB.User
import rml.AuthWrapper
import rmlengine.ActivityLogger
import rmlengine.RMLEngineModule.shortIO
import rmlengine.TimeoutLogic

import com.alvator.gravity.{Gravity, GravityResponse}
import Gravity._
import monix.eval.Task
import org.apache.commons.io.output.CountingOutputStream

import _root_.java.io.OutputStreamWriter
import _root_.java.util.UUID
import _root_.java.util.concurrent.TimeoutException
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2, MimeInfo, MimeType, MimeTypes, Path}
import com.alvator.arch.job.{JobByteCount, JobDescription, JobException, JobLogStorage, JobLogging, JobMimeType, JobRecordCount}
import com.alvator.arch.param.Parameter
import com.alvator.arch.util.ThrowableInfo
import com.alvator.data2.{DSUtil2, DataSourceManager, IDataSource}

import scala.util.control.Exception._
import scala.jdk.CollectionConverters._

/**
 * Common logic for Generate
 */
object GenerateHelper extends LoggingHelper2 {
  import DataBytesHelper.WrappedDataBytes

  final case class Generation(bytes:DataBytes,count:Long)

  /**
   * Looked up from Elixir on first use rather than when the object is initialised.
   */
  lazy val dsm = Elixir.get[DataSourceManager]
  lazy val activityLog = Elixir.get[ActivityLog]

  /**
   * Executes the datasource and produces either a binary stream in the
   * designated format or an error
   * @param user        user executing this code
   * @param filename        filename to return to user
   * @param ds          path (ds uri) to specific datasource
   * @param params      the specified parameters to include. Can change content type
   *                    and content disposition
   */
  def run(
    user: User,
    filename: String,
    ds: Path,
    params: Map[String,String]
  ): Task[GravityResponse] = {
    // One helper per request: the generate methods write into its stream, and each failure path
    // shown here disposes it.
    val helper = new DataBytesHelper()

    val task = for {
      datasource <- loadDS(user,ds)
      // Generation starts only after loadDS succeeds; a failed load skips doRun and goes straight
      // to the recovery below.
      result <- TimeoutLogic.runWithTimeout(ds.toString,datasource,params) {
        doRun(user, filename, ds, datasource, params, helper)
      }
    } yield result

    Elixir.get[Lifecycle].runJob(task)
      .onErrorRecover({
        case ex: TimeoutException =>
          // The first eight characters of a random UUID form a short id that ties the client's
          // message to this log line.
          val uuid = UUID.randomUUID().toString.take(8)
          // The password and ignore entries are removed from the logged parameter map.
          log.error(s"Timeout Error generating data. LogId=${uuid} user=${user.name} ds=${ds.toString} filename=$filename " +
            s"\nparams=${params - "ignore" - "password"}: " + ex)
          helper.dispose()
          BadRequestResponse(s"Timeout error generating data. See server logs LogId=${uuid} for details")

        case ex: Throwable =>
          val uuid = UUID.randomUUID().toString.take(8)
          log.error(s"Error generating data. LogId=${uuid} user=${user.name} ds=${ds.name} filename=$filename " +
            s"\nparams=${params - "ignore" - "password"}",ex)
          helper.dispose()
          BadRequestResponse(s"Error generating data. See server logs LogId=${uuid} for exception details")
      })
  }

  def loadDS(user: User, ds: Path): Task[IDataSource] = {
    // Wrapping in Task defers the lookup until the task runs, and performs it with the user's
    // authorisation context.
    Task(AuthWrapper.withUser(user) {
      dsm.getDataSource(dsm, ds.toString)
    })
  }

  def doRun(
  user: User,
  filename: String,
  ds: Path,
  datasource: IDataSource,
  params: Map[String,String],
  helper: DataBytesHelper
  ): GravityResponse = {

    // Resolved before job logging starts because the same value is logged, chooses the generator
    // and later sets the extension and Content-Type.
    val mimeType = getMimeType(params)

    // JobLogging.run hands back the job log together with the block's result, which is itself an
    // Option, so optBytes is nested and is flattened below.
    val (jobLog,optBytes) = JobLogging.run("elx.ReportEngine.Ds") {
      try {
        JobLogging.add(JobDescription(s"datasource=${ds.toString}"))
        JobLogging.add(JobMimeType(MimeType(mimeType)))

        AuthWrapper.withUser(user) {
          mimeType match {
            case MimeTypes.CSV.value => Some(generateCSV(helper, datasource, params))
            case MimeTypes.JSON.value => Some(generateJson(helper, datasource, params))
            case MimeTypes.XLSX.value => Some(generateXlsx(helper, datasource, params))
            // An unsupported mime type yields None, which ends as the generic bad-request
            // response.
            case _ => None
          }
        }
      } catch {
        // Exceptions are caught here rather than left to propagate to run's recovery, so the
        // exception is recorded in the job log and the activity entry below is still written.
        case ex: RuntimeException =>
          JobLogging.add(JobException(ThrowableInfo(ex)))
          log.error(s"GenerateHelper Exception: " + ex, ex)
          helper.dispose()
          None

        case ex: Throwable =>
          JobLogging.add(JobException(ThrowableInfo(ex)))
          log.error(s"Unanticipated error in GenerateHelper: " + ex, ex)
          helper.dispose()
          None
      }
    }

    // On success the filename is given the extension for the mime type, and headers are ordered as
    // disposition, content type, then the job's own headers.
    val ret = optBytes.flatten
      .map { bytes =>
        val ext = getExtension(mimeType)
        val newFilename = Path(filename).withExtension(ext).name
        val cd = getContentDispositionType(params, newFilename)
        val mediaType = Header.ContentType(mimeType)
        val headers = new Headers(cd :: mediaType :: JobHelper.jobHeaders(jobLog))
        GravityResponse(headers = headers, body = DataBytes(bytes.observable))
      }
      .getOrElse(BadRequestResponse(s"Error generating data"))

    // Runs on success and failure alike; it is started on shortIO and not awaited, so saving the
    // log never delays the response.
    ActivityLogger.log(user,"generate-ds",ds,JobLogStorage.save(jobLog))
      .runAsyncAndForget(shortIO) // fire and forget

    ret
  }

  /**
   * Determine mime type from the mimeType parameter or default to json
   */
  def getMimeType(params: Map[String,String]): String = {
    // A request with no mimeType parameter gets JSON.
    params.getOrElse("mimeType", MimeTypes.JSON.value)
  }

  /**
   * Determine extension from mimetype
   */
  def getExtension(mimeType: String): String = MimeInfo.extension(MimeType(mimeType))

  /**
   * Determine content disposition based on request parameters
   */
  def getContentDispositionType(params: Map[String,String], filename: String): Header =
    // Only the value "attachment" gives an attachment; "inline", any other value, or no value
    // gives inline.
    params.get("contentDisposition") match {
      case Some("inline") => GravityResponse.ContentDisposition.inline(filename)
      case Some("attachment") => GravityResponse.ContentDisposition.attachment(filename)
      case Some(_) => GravityResponse.ContentDisposition.inline(filename)
      case None => GravityResponse.ContentDisposition.inline(filename)
    }

  /**
   * Extract parameters from dsBytes, return None if no datasource was loaded
   */
  def getParameters(dsBytes: Array[Byte]): Option[List[Parameter]] =
    // Option turns a null from DSUtil2.load into None; each loaded parameter is converted with
    // toV2.
    Option(DSUtil2.load(dsm,dsBytes))
      .map { ds =>
        ds.getParameters.asScala.map { p => p.toV2 }.toList
      }

  /**
   * Performs the CSV generation.
   *
   * @param helper stream management
   * @param ds     a pointer to the datasource
   * @return the bytes of the CSV file
   */
  def generateCSV(helper: DataBytesHelper, ds: IDataSource, parameters: Map[String,String]): WrappedDataBytes = {
    // The counter sits below the UTF-8 writer, so the logged count is encoded bytes, not
    // characters.
    val byteCounter = new CountingOutputStream(helper.os)
    val writer = new OutputStreamWriter(byteCounter, "UTF-8")

    val datastore = new CSVDataStore(writer)

    // Separator and qualifier change only when supplied; otherwise the data store keeps its own
    // settings.
    parameters.get("separator").foreach(separator => datastore.setSeparator(separator))
    parameters.get("qualifier").foreach(qualifier => datastore.setQualifier(qualifier))

    val cxt: CancelHelper.CancellablePushContext = new CancelHelper.CancellablePushContext
    datastore.setContext(cxt)
    cxt.setParameters(parameters.asJava)
    // RecordCounter wraps the data store, so records pushed by the datasource are counted on their
    // way in.
    val counter = new RecordCounter(datastore)
    ds.pushTo(cxt, counter)

    // Flushing before the count is read makes sure buffered characters have reached the counter;
    // closing the writer also closes the helper's stream beneath it.
    writer.flush()
    writer.close()

    JobLogging.add(JobByteCount(byteCounter.getByteCount))
    JobLogging.add(JobRecordCount(counter.getCount))

    // Called only after the stream is closed, so the returned bytes are complete.
    helper.toDataBytes
  }

  /**
   * Performs the generation of Json content.
   *
   * @param helper stream management
   * @param ds     a pointer to the datasource
   * @return the bytes of the JSON file
   */
  def generateJson(helper: DataBytesHelper, ds: IDataSource, parameters: Map[String,String]): WrappedDataBytes = {
    // Same pipeline as the CSV generator, minus the separator and qualifier settings.
    val byteCounter = new CountingOutputStream(helper.os)
    val writer = new OutputStreamWriter(byteCounter, "UTF-8")

    val datastore = new JSONDataStore(writer)

    val cxt: CancelHelper.CancellablePushContext = new CancelHelper.CancellablePushContext
    datastore.setContext(cxt)
    cxt.setParameters(parameters.asJava)
    val counter = new RecordCounter(datastore)
    ds.pushTo(cxt, counter)

    writer.flush()
    writer.close()

    JobLogging.add(JobByteCount(byteCounter.getByteCount))
    JobLogging.add(JobRecordCount(counter.getCount))

    helper.toDataBytes
  }

  /**
   * Generates the Excel XLSX content.
   *
   * @param helper stream management
   * @param ds     a pointer to the datasource
   * @return the bytes of the XLSX file
   */
  def generateXlsx(helper: DataBytesHelper, ds: IDataSource, parameters: Map[String,String]): WrappedDataBytes = {
    val byteCounter = new CountingOutputStream(helper.os)

    val datastore = new XlsxDataStore(byteCounter)

    // True only for "yes" in any case: "YES" enables the header row, while "true" or no value
    // disables it.
    datastore.setFirstRowHeader(parameters.get("first-row-header").map(_.toLowerCase).contains("yes"))
    parameters.get("sheet-name").foreach(sn => datastore.setSheetName(sn))
    // an unparsable level is ignored
    parameters.get("sheet-group-level").foreach(sheetGroupLevel => allCatch.apply(datastore.setSheetGroupLevel(sheetGroupLevel.toInt)))
    // The password goes to the data store unchanged; run removes it from parameters before
    // logging.
    parameters.get("password").foreach(p => datastore.setPassword(p))

    val cxt = new CancelHelper.CancellablePushContext
    datastore.setContext(cxt)
    cxt.setParameters(parameters.asJava)
    val counter = new RecordCounter(datastore)
    ds.pushTo(cxt, counter)

    // XLSX output writes bytes straight into the counter with no writer to flush, so the helper's
    // stream is closed directly before the count is read.
    helper.os.close()

    JobLogging.add(JobByteCount(byteCounter.getByteCount))
    JobLogging.add(JobRecordCount(counter.getCount))

    helper.toDataBytes
  }
}
