package ambience.etl.external

import ambience.etl._
import ambience.etl.serverui.PanelItem
import com.alvator.arch.LogMessage
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.TimeUnit
import monix.execution.Scheduler
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.Duration

/**
 * Runs an operating-system command for each record: the command and its arguments (${path} in them takes the
 * record's values), in the folder given (else the server's), stopped after timeout seconds. The record gets
 * exitCode, stdout and stderr; a command that cannot start or overruns is logged and the record passes with "error".
 */
object RunCommand extends InfoStep[RunCommand.Info](RunCommand.Info())(deriveCodec) {
  val stepType: ETLStepType = ETLStepType("external.RunCommand")

  final case class Info(command: String = "", arguments: List[String] = Nil, directory: String = "", timeout: Int = 60)

  def flow(cxt: Builder.Context, info: Info): BsonFlow =
    _.mapEval { doc =>
      Task(runOne(info, doc)).attempt.flatMap {
        case Right(out) => Task.now(out)
        case Left(ex)   => cxt.logRecord(Builder.withError(doc, s"$ex"), LogMessage.Error(s"${stepType.id} ${info.command}: $ex"))
      }
    }

  def runOne(info: Info, doc: ETLRecord): ETLRecord = {
    val command = (info.command :: info.arguments).map(Util.substituteDocumentValues(_, doc))
    val builder = new ProcessBuilder(command: _*)
    if (info.directory.nonEmpty) builder.directory(new File(info.directory))
    val process = builder.start()
    process.getOutputStream.close()
    // both outputs are read while the command runs, so a full pipe cannot stall it
    def drain(in: java.io.InputStream) = Future(new String(in.readAllBytes, UTF_8))(Scheduler.io())
    val (stdout, stderr) = (drain(process.getInputStream), drain(process.getErrorStream))
    if (!process.waitFor(info.timeout.toLong max 1, TimeUnit.SECONDS)) {
      process.destroyForcibly()
      throw new ETLException(s"${info.command} did not end within ${info.timeout}s")
    }
    doc.updated("exitCode" -> BsonInt32(process.exitValue), "stdout" -> Await.result(stdout, Duration.Inf),
      "stderr" -> Await.result(stderr, Duration.Inf))
  }

  def items(info: Info) = List(
    PanelItem.text("command", "Command", info.command),
    PanelItem.textList("arguments", "Arguments", info.arguments),
    PanelItem.text("directory", "Directory", info.directory),
    PanelItem.integer("timeout", "Timeout (s)", info.timeout))
}
