package ambience.etl.result

import ambience.etl._
import ambience.etl.file.FileStep
import ambience.etl.file.FileStep._

import java.io.File

/**
 * Reads, for each record, the file whose path (below the folder) is in its field, e.g. the request's
 * `parameters.path` of an HttpEndpoint: the record gets its bytes, filename and mime type, which endpoint-bytes serves.
 */
object FileSystemReader extends FileStep {
  final case class Info(directory: String = "", field: String = "parameters.path")
  val defaults = Info()
  val codec = codecOf[Info]
  val stepType = ETLStepType("result.FileSystemReader")
  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    eachRecord(cxt) { doc =>
      val path = field(doc, info.field)
      read(doc, if (info.directory.isEmpty) path else new File(info.directory, path).getPath)
    }
}
