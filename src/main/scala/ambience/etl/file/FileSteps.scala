package ambience
package etl.file

import etl._
import FileStep._
import com.alvator.arch.enrichFile
import monix.eval.Task
import monix.reactive.Observable
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.{AesKeyStrength, EncryptionMethod}
import org.apache.commons.io.FileUtils
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonInt32, BsonInt64}

import java.io.{BufferedReader, File, FileInputStream, FileOutputStream, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardCopyOption}
import java.util.zip.{ZipEntry, ZipInputStream, ZipOutputStream}

/** Adds to each record the bytes of the file named in the step, with its name, path, mime type and length. */
object FileReader extends FileStep {
  final case class Info(filename: String = "")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.FileReader")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt)(read(_, info.filename))
}

/** Adds to each record the bytes of the file whose path is in its field. */
object FileFieldReader extends FileStep {
  final case class Info(field: String = "filename")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.FileFieldReader")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt)(doc => read(doc, field(doc, info.field)))
}

/** Writes the bytes of all the records, in turn, to one file; gives one record: the file, the count and the length. */
object FileWriter extends FileStep {
  final case class Info(filename: String = "", field: String = "bytes")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.FileWriter")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = from =>
    Observable.resource(Task {
      val f = writable(info.filename)
      Option(f.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
      f -> new FileOutputStream(f)
    })(fos => Task(fos._2.close())).flatMap { case (f, os) =>
      from.foldLeft(0L)((n, doc) => { os.write(bytes(doc, info.field)); n + 1 }).map { n =>
        os.flush()
        ETLRecord("filename" -> f.getName, "path" -> f.getPath, "count" -> BsonInt64(n), "length" -> BsonInt64(f.length))
      }
    }
}

/** Writes each record's bytes to the file whose path is in its field, replacing it or appended; adds the length written. */
abstract class FieldWriteStep(id: String, append: Boolean) extends FileStep {
  final case class Info(field: String = "filename", bytes: String = "bytes")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType(id)
  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    eachRecord(cxt)(doc => write(doc, field(doc, info.field), FileStep.bytes(doc, info.bytes), append))
}

object FileFieldWriter extends FieldWriteStep("file.FileFieldWriter", append = false)

object FileFieldAppender extends FieldWriteStep("file.FileFieldAppender", append = true)

/** Deletes the file, or the folder with all it holds; the record passes on with "deleted". */
private[file] object Delete {
  def apply(doc: ETLRecord, path: String, directory: Boolean): Observable[ETLRecord] = Observable.eval {
    val f = writable(path)
    val deleted = f.exists && (if (directory) { FileUtils.deleteDirectory(f); !f.exists } else f.isFile && f.delete())
    doc + ("deleted" -> BsonBoolean(deleted))
  }
}

object FileDeleter extends FileStep {
  final case class Info(filename: String = "")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.FileDeleter")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt)(Delete(_, info.filename, directory = false))
}

object FileFieldDeleter extends FileStep {
  final case class Info(field: String = "filename")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.FileFieldDeleter")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt)(doc => Delete(doc, field(doc, info.field), directory = false))
}

object DirectoryDeleter extends FileStep {
  final case class Info(directory: String = "")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.DirectoryDeleter")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt)(Delete(_, info.directory, directory = true))
}

object DirectoryFieldDeleter extends FileStep {
  final case class Info(field: String = "directory")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.DirectoryFieldDeleter")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt)(doc => Delete(doc, field(doc, info.field), directory = true))
}

/** Copies (or moves) the file whose path is in the "from" field to the path in the "to" field, replacing it. */
private[file] object Transfer {
  def apply(doc: ETLRecord, from: String, to: String, move: Boolean): Observable[ETLRecord] = Observable.eval {
    val source = if (move) writable(from) else readable(from)
    val target = writable(to)
    Option(target.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
    if (move) Files.move(source.toPath, target.toPath, StandardCopyOption.REPLACE_EXISTING)
    else Files.copy(source.toPath, target.toPath, StandardCopyOption.REPLACE_EXISTING)
    doc + ("length" -> BsonInt64(target.length))
  }
}

abstract class TransferStep(id: String, move: Boolean) extends FileStep {
  final case class Info(from: String = "from", to: String = "to")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType(id)
  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    eachRecord(cxt)(doc => Transfer(doc, field(doc, info.from), field(doc, info.to), move))
}

object FileFieldCopier extends TransferStep("file.FileFieldCopier", move = false)

object FileFieldMover extends TransferStep("file.FileFieldMover", move = true)

/** For each record, one record a file or folder of the folder (of its whole tree if recursive), by name. */
object DirectoryReader extends FileStep {
  final case class Info(directory: String = "", recursive: Boolean = false)
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.DirectoryReader")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt) { _ =>
    def list(d: File): List[File] = Option(d.listFiles).toList.flatten.sortBy(_.getName)
      .flatMap(f => f :: (if (info.recursive && f.isDirectory) list(f) else Nil))
    Observable.eval(list(readable(info.directory))).flatMap(fs => Observable.fromIterable(fs.map(describe)))
  }
}

/** A file's bytes in chunks of chunkSize: one record a chunk, with its number (from 0) and offset. */
private[file] object Chunks {
  def apply(path: String, chunkSize: Int): Observable[ETLRecord] =
    Observable.resource(Task(new FileInputStream(readable(path))))(in => Task(in.close())).flatMap { in =>
      val f = new File(path)
      Observable.fromIterator(Task(Iterator.continually(in.readNBytes(chunkSize max 1)).takeWhile(_.nonEmpty).zipWithIndex))
        .scan((0L, ETLRecord())) { case ((offset, _), (chunk, i)) =>
          (offset + chunk.length, ETLRecord("filename" -> f.getName, "path" -> f.getPath, "chunk" -> BsonInt32(i),
            "offset" -> BsonInt64(offset), "bytes" -> BsonBinary(chunk)))
        }.map(_._2)
    }
}

object FileChunkReader extends FileStep {
  final case class Info(filename: String = "", chunkSize: Int = 1048576)
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.FileChunkReader")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt)(_ => Chunks(info.filename, info.chunkSize))
}

object FileChunkFieldReader extends FileStep {
  final case class Info(field: String = "filename", chunkSize: Int = 1048576)
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.FileChunkFieldReader")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt)(doc => Chunks(field(doc, info.field), info.chunkSize))
}

/** A file of line-delimited JSON: one record a line (blank lines skipped). */
private[file] object JsonLines {
  def apply(path: String): Observable[ETLRecord] =
    Observable.fromLinesReader(Task(new BufferedReader(new InputStreamReader(new FileInputStream(readable(path)), UTF_8))))
      .filter(_.trim.nonEmpty).map(line => ETLRecord(line))
}

object LineDelimitedFileReader extends FileStep {
  final case class Info(filename: String = "")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.LineDelimitedFileReader")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt)(_ => JsonLines(info.filename))
}

object LineDelimitedFileFieldReader extends FileStep {
  final case class Info(field: String = "filename")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.LineDelimitedFileFieldReader")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt)(doc => JsonLines(field(doc, info.field)))
}

/** Unpacks the zip file into the folder (each entry must land in a writable folder); adds the count of files. */
object FileUnzipper extends FileStep {
  final case class Info(filename: String = "", directory: String = "")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.FileUnzipper")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt) { doc => Observable.eval {
    val dir = writable(info.directory)
    val zis = new ZipInputStream(new FileInputStream(readable(info.filename)))
    try {
      val files = Iterator.continually(zis.getNextEntry).takeWhile(_ != null).filterNot(_.isDirectory).map { e =>
        val f = writable(new File(dir, e.getName).getPath)
        f.getParentFile.mkdirs()
        Files.copy(zis, f.toPath, StandardCopyOption.REPLACE_EXISTING)
      }.size
      doc + ("count" -> BsonInt32(files))
    } finally zis.close()
  }}
}

/** Packs the file, or the folder's tree, into a zip file; adds the count of files and the zip's length. */
object FileZipper extends FileStep {
  final case class Info(source: String = "", filename: String = "")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.FileZipper")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt) { doc => Observable.eval {
    val files = tree(readable(info.source))
    val zip = writable(info.filename)
    val zos = new ZipOutputStream(new FileOutputStream(zip))
    try files.foreach { case (name, f) => zos.putNextEntry(new ZipEntry(name)); zos.write(f.data); zos.closeEntry() }
    finally zos.close()
    doc ++ ETLRecord("count" -> BsonInt32(files.size), "length" -> BsonInt64(zip.length))
  }}
}

/** As FileZipper, the entries encrypted with AES-256 under the password. */
object FileZipperAES extends FileStep {
  final case class Info(source: String = "", filename: String = "", password: String = "")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.FileZipperAES")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = eachRecord(cxt) { doc => Observable.eval {
    val files = tree(readable(info.source))
    val zip = writable(info.filename)
    zip.delete()
    val zf = new ZipFile(zip, info.password.toCharArray)
    try files.foreach { case (name, f) =>
      val p = new ZipParameters()
      p.setEncryptFiles(true)
      p.setEncryptionMethod(EncryptionMethod.AES)
      p.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256)
      p.setFileNameInZip(name)
      zf.addFile(f, p)
    } finally zf.close()
    doc ++ ETLRecord("count" -> BsonInt32(files.size), "length" -> BsonInt64(zip.length))
  }}
}

/** Writes the records' bytes, as entries named by their "filename", into one zip file; gives the file, count and length. */
object ZipWriter extends FileStep {
  final case class Info(filename: String = "")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("file.ZipWriter")
  def run(cxt: Builder.Context)(info: Info): BsonFlow = from =>
    Observable.resource(Task {
      val f = writable(info.filename)
      Option(f.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
      f -> new ZipOutputStream(new FileOutputStream(f))
    })(z => Task(z._2.close())).flatMap { case (f, zos) =>
      from.foldLeft(0L) { (n, doc) =>
        zos.putNextEntry(new ZipEntry(field(doc, "filename"))); zos.write(bytes(doc, "bytes")); zos.closeEntry(); n + 1
      }.map { n =>
        zos.finish()
        ETLRecord("filename" -> f.getName, "path" -> f.getPath, "count" -> BsonInt64(n), "length" -> BsonInt64(f.length))
      }
    }
}
