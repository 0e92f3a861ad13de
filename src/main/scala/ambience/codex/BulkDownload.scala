/*
 * Runs the query for the chosen records and writes the named ones into one in-memory zip, which is
 * sent as an attachment together with an audit record. apply only builds the filter and loads the
 * records; buildResponse does the rest. It sorts the records by name, turns the names into unique
 * entry names with uniqueNames and writes the entries in that same order. An empty result gives a
 * not-found reply and a failure audit instead.
 */
package ambience.codex

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.AuditIds
import com.alvator.arch.{DataBytes, LoggingHelper2}
import com.alvator.codex.CodexFilter.{And, Exists, In}
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.gravity.{Gravity, GravityResponse}
import monix.eval.{Task, TaskLift}
import org.bson.BsonValue
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Several records as one zip: each record the user may read, with a name, becomes the entry `<name>.<ext>` holding
 * the record as relaxed JSON (as SingleDownload gives one record).
 */
object BulkDownload extends LoggingHelper2 {

  val RelaxedJsonSettings: JsonWriterSettings = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build()

  type Result = SingleDownload.Result

  def apply[F[_]](
    cltnT: Task[CodexCollection],
    extension: String,
    userFilter: CodexFilter,
    filename: String,
    ids: Set[BsonValue],
    nameField: String
  )(implicit F: TaskLift[F]): F[Result] = F.apply {
    // The filter adds the ids and the name field to the caller's filter, so records without a name
    // are never loaded; buildResponse still drops any record whose name getName cannot read.
    val filter = And(userFilter, In("_id", ids), Exists(nameField))
    for {
      cltn    <- cltnT
      records <- cltn.findO(filter).toListL
      reply   <- Task(buildResponse(records, extension, filename, nameField))
    } yield reply
  }

  def buildResponse(records: List[Document], extension: String, filename: String, nameField: String): Result = {
    // Sorting by name sets the order of the zip entries, and uniqueNames keeps that order, so
    // entries.zip(named) below pairs each entry name with its own record.
    val named = records.flatMap(doc => SingleDownload.getName(doc, nameField).map(_ -> doc)).sortBy(_._1)
    val zipName = s"$filename.zip"
    // Nothing with a readable name, whether because no record matched or because the user may read
    // none, gives a not-found reply and a failure audit under the zip's name.
    if (named.isEmpty) {
      log.info(s"No record to download as $zipName")
      SingleDownload.Result(AuditAPI.Failure(zipName, "bulk-download"), Gravity.NotFoundResponse())
    } else {
      val entries = uniqueNames(named.map((name, _) => SingleDownload.safe(s"$name.$extension")))
      val baos = new ByteArrayOutputStream()
      val zip = new ZipOutputStream(baos)
      try entries.zip(named).foreach { case (entry, (_, doc)) =>
        zip.putNextEntry(new ZipEntry(entry))
        zip.write(doc.toJson(RelaxedJsonSettings).getBytes(StandardCharsets.UTF_8))
        zip.closeEntry()
      } finally zip.close()
      val headers = Gravity.Headers(List(
        Gravity.Header.ContentType("application/zip"),
        GravityResponse.ContentDisposition.attachment(SingleDownload.safe(zipName))))
      // The audit lists each record as its raw name.ext, while the zip entries use the safe,
      // de-duplicated forms.
      SingleDownload.Result(
        AuditAPI.Success(AuditIds(named.map((name, _) => s"$name.$extension")), "bulk-download", Some(zipName)),
        GravityResponse(headers = headers, body = DataBytes(baos.toByteArray)))
    }
  }

  /** Names seen before get " (2)", " (3)", ... before their extension, as a zip holds each name once. */
  def uniqueNames(names: List[String]): List[String] =
    names.foldLeft((List.empty[String], Set.empty[String])) { case ((out, seen), name) =>
      val (base, ext) = name.lastIndexOf('.') match {
        case -1 => (name, "")
        case i  => (name.take(i), name.drop(i))
      }
      // For example, a.json, a.json, a.json gives a.json, a (2).json, a (3).json, and notes, notes
      // gives notes, notes (2); the fold prepends, so the final reverse restores the input order.
      val unique = Iterator.from(1).map(n => if (n == 1) name else s"$base ($n)$ext").find(n => !seen(n)).get
      (unique :: out, seen + unique)
    }._1.reverse
}
