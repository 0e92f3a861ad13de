package ambience.etl.daemon

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.gravity.{Gravity, GravityResponse}
import monix.eval.Task

/**
 * Upload of a zip of daemons: each `<name>.daemon.json` entry is uploaded as the daemon `<name>`, as a single
 * upload is (the form's "overwrite" applies to all). The first failure is answered; entries of other names are
 * skipped.
 */
object UploadHandler extends DaemonLogger {
  val Extension = ".daemon.json"

  def postUploadZip(user: User): Gravity.Handler = request => {
    val overwrite = request.formParameter("overwrite").getOrElse("false")
    request.formItems.get("file") match {
      case Some(file: Gravity.FileUploadItem) =>
        val module = Elixir.get[ETLDaemonModule]
        Task.traverse(entries(file.data.bytes)) { case (name, bytes) =>
          info(s"upload-zip by ${user.name}: $name")
          module.handleUpload(user, name, bytes, overwrite)
        }.map(_.find(_.status != Gravity.OkResponse.status).getOrElse(Gravity.OkResponse))
      case _ => Gravity.BadRequestResponseT("Can't load file")
    }
  }

  /** The daemon entries of the zip: name without the extension, and the bytes. */
  def entries(zip: Array[Byte]): List[(String, Array[Byte])] = {
    val in = new ZipInputStream(new ByteArrayInputStream(zip))
    try Iterator.continually(in.getNextEntry).takeWhile(_ != null).filter(e => !e.isDirectory && e.getName.endsWith(Extension))
      .map(e => e.getName.split('/').last.stripSuffix(Extension) -> in.readAllBytes()).toList
    finally in.close()
  }
}
