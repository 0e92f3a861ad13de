/*
 * Builds a flow step that reads image metadata from each record's binary "bytes" field and stores
 * it under "metadata", with one nested document per metadata directory. A record without bytes is
 * handed to the context's logRecord with a warning instead.
 */
package ambience.etl.image

import java.io.ByteArrayInputStream

import scala.jdk.CollectionConverters.*

import ambience.etl.Builder.Context
import ambience.etl.{BuildError, Builder, BsonFlow, ETLRecord, ETLStep, ETLStepType}
import com.drew.imaging.ImageMetadataReader
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Warn
import monix.eval.Task
import org.bson.{BsonBinary, BsonDocument}
import org.mongodb.scala.bson.BsonString

object ImageGetMetadata extends Builder with LoggingHelper2:
  val stepType = ETLStepType("image.GetMetadata")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // mapEval runs each record through run one at a time, so records keep their order.
    Right { from => from.mapEval { doc => run(cxt, doc) }}

  def run(cxt: Context, doc: ETLRecord) =
    doc.get[BsonBinary]("bytes") match
      case Some(bytes) => addMetadata(cxt, doc, bytes.getData)
      case None => cxt.logRecord(doc, Warn("No bytes found"))

  def addMetadata(cxt: Context, doc: ETLRecord, bytes: Array[Byte]) =
    // A failure in readMetadata on unreadable bytes is not caught here.
    val md = ImageMetadataReader.readMetadata(new ByteArrayInputStream(bytes))
    val bdoc = BsonDocument()

    // one nested document per metadata directory, keyed by tag name
    for dir <- md.getDirectories.asScala do
      val nested = BsonDocument()
      for tag <- dir.getTags.asScala do
        val description = tag.getDescription
        // Tags with a null description are skipped, so a directory can end up as an empty
        // document.
        if description != null then nested.append(tag.getTagName, BsonString(description))
      bdoc.append(dir.getName, nested)

    Task.now(doc.updated("metadata" -> bdoc))
