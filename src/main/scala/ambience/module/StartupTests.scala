/*
 * Checks the config and runtime before start, collecting every failed precondition so that one run
 * reports them all; each problem is logged singly, then one exception joining them with "; " stops
 * the start.
 */
package ambience.module

import java.io.File
import java.nio.file.Files

import com.alvator.arch.LoggingHelper2
import com.typesafe.config.Config

import scala.util.Try

/** Checks, before anything starts, what the server cannot run without; stops the start with the problems found. */
object StartupTests extends LoggingHelper2 {

  def run(config: Config): Unit = {
    // A missing key makes this a Failure, which gives "not set" and skips the folder check.
    val webRoot = Try(new File(config.getString("ambience.web.root")))
    val problems = List(
      Option.when(Runtime.version.feature < 17)(s"Java 17 or later is needed, not ${Runtime.version}"),
      Option.when(webRoot.isFailure)("ambience.web.root is not set"),
      webRoot.toOption.filterNot(_.isDirectory).map(d => s"The web root ${d.getAbsolutePath} is not a folder"),
      Option.when(Try(Files.createTempFile("ambience", ".tmp").toFile.delete()).isFailure)(
        s"Cannot write to the temporary folder ${System.getProperty("java.io.tmpdir")}")
    ).flatten

    if (problems.nonEmpty) {
      problems.foreach(p => log.error(s"Startup test failed: $p"))
      throw new IllegalStateException(problems.mkString("; "))
    }
    log.info("Startup tests passed")
  }
}
