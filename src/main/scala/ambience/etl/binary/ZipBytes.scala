/*
 * Packs every input record that has both binary "bytes" and a string "filename" into one in-memory
 * zip archive, and emits a single summary record. run writes each entry to a shared
 * ZipOutputStream while two counters track the entry count and the total uncompressed size. When
 * the input completes, the stream is closed and one record is emitted with the archive bytes,
 * count, original size and zip size.
 */
package ambience.etl.binary

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import monix.execution.atomic.AtomicInt
import monix.reactive.Observable

import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, ETLRecord, ETLStep, ETLStepType}

import org.mongodb.scala.bson.BsonBinary
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonString

object ZipBytes extends Builder:

  final case class Entry(bytes: Array[Byte], filename: String)

  override val stepType = ETLStepType("binary.ZipBytes")

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(run(cxt))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    val baos  = new ByteArrayOutputStream
    val zos   = new ZipOutputStream(baos)
    // The counters are updated inside flatMap and read only after the input has completed.
    val count = AtomicInt(0)
    val sum   = AtomicInt(0)
    // entries are written as a side effect; the archive is emitted once the input completes
    val run = from.flatMap { doc =>
      // buildEntry yields at most one Entry, so a record missing either field writes nothing and
      // is not counted.
      buildEntry(doc) flatMap { entry =>
        zos.putNextEntry(new ZipEntry(entry.filename))
        zos.write(entry.bytes)
        count.increment()
        sum.increment(entry.bytes.length)
        Observable(()) map { _ =>
          ()
        }
      }
    }
    Observable.fromTask {
      run.completedL map { _ =>
        // The stream must be closed before toByteArray, because closing finishes the last entry
        // and writes the archive's central directory.
        zos.close()
        val bytes = baos.toByteArray
        ETLRecord(
          "bytes"        -> BsonBinary(bytes),
          "count"        -> BsonInt32(count.get()),
          "originalSize" -> BsonInt32(sum.get()),
          "zipSize"      -> BsonInt32(bytes.length)
        )
      }
    }

  def buildEntry(doc: ETLRecord): Observable[Entry] =
    val ret =
      for
        bytes    <- doc.get[BsonBinary]("bytes").map(_.getData)
        filename <- doc.get[BsonString]("filename").map(_.getValue)
      yield Entry(bytes, filename)
    // The Option becomes an Iterable, so an empty Option gives an empty Observable.
    Observable.fromIterable(ret)
