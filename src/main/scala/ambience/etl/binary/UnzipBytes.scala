/*
 * Expands each record holding a zip archive in its binary "bytes" field into one record per file
 * stored in that archive. run wraps the bytes in an in-memory seekable channel and opens a ZipFile
 * on it. stream walks the archive's entries, and processAE turns each file entry into a copy of
 * the original record with filename, length and bytes replaced. A record without binary bytes only
 * logs a warning and emits nothing.
 */
package ambience.etl.binary

import scala.jdk.CollectionConverters.*

import com.alvator.arch.LogMessage
import monix.eval.Task
import monix.reactive.Observable

import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, ETLRecord, ETLStep, ETLStepType}

import org.mongodb.scala.bson.BsonBinary
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonString

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel

object UnzipBytes extends Builder:

  override val stepType = ETLStepType("binary.UnzipBytes")

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(run(cxt))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.flatMap { doc =>
      // With no "bytes" field the Option is empty and the getOrElse branch runs instead.
      doc.get[BsonBinary]("bytes").map(_.getData) map { bytes =>
        val byteChannel = SeekableInMemoryByteChannel(bytes)
        // the zip file is closed once all of its entries have been emitted
        Observable
          .now(ZipFile.Builder().setSeekableByteChannel(byteChannel).get)
          .bracket { zipFile =>
            stream(doc)(zipFile)
          } { zis =>
            Task(zis.close())
          }
      } getOrElse {
        Observable.fromTask(cxt.logT(LogMessage.Warn("No bytes available"))) flatMap { _ =>
          Observable.empty
        }
      }
    }

  def processAE(base: ETLRecord, zipFile: ZipFile, ae: ZipArchiveEntry): Observable[ETLRecord] =
    // Directory entries yield no record, so an archive holding only folders emits nothing.
    if ae.isDirectory then Observable.empty
    else
      val name   = ae.getName
      // The entry's reported uncompressed size, narrowed to Int to fit a BsonInt32.
      val length = ae.getSize.toInt
      // Using.resource closes the entry stream even if reading throws; the whole entry is held in
      // memory.
      val bytes  = scala.util.Using.resource(zipFile.getInputStream(ae))(_.readAllBytes)
      Observable.now(
        base.updated(
          "filename" -> BsonString(name),
          "length"   -> BsonInt32(length),
          "bytes"    -> BsonBinary(bytes)
        )
      )

  def stream(base: ETLRecord)(zipFile: ZipFile): Observable[ETLRecord] = {
    // Entries come out in the archive's own enumeration order.
    val it = zipFile.getEntries.asIterator.asScala.to(Iterable)
    Observable.fromIterable(it) flatMap { ae => processAE(base, zipFile, ae) }
  }
