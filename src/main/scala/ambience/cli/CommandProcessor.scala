/*
 * Keeps the registry of CLI commands, keyed by name. Built-ins are registered when the object
 * initialises; then loadExtras adds the objects named under ambience.cli.commands in config, each
 * loaded by reflection in newInstance. An entry that fails to load is logged and skipped.
 */
package ambience.cli

import ambience.module.ConfigLoader
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.util.ConfigUtil

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

object CommandProcessor extends LoggingHelper2 {
  /**
   * Because entries are keyed by name, a later registration replaces an earlier one with the same
   * name, so a configured extra can override a built-in.
   */
  private val registry = new mutable.HashMap[String, CommandProcessor]

  register(AddOverlay)
  register(DeployLicence)
  register(Encrypt)
  register(Hash)
  register(Help)
  register(SendTestEmail)
  register(SystemSummaryCLI)
  register(TestMongoDB)
  loadExtras()

  def loadExtras(): Unit = {
    val clsLoader = Thread.currentThread.getContextClassLoader
    val config    = ConfigLoader.baselineConfig.value
    ConfigUtil.getStringMap(config, "ambience.cli.commands") foreach {
      case (_, v) => newInstance(clsLoader, v).foreach(register)
    }
  }

  def register(cp: CommandProcessor): Unit =
    registry += (cp.name -> cp)

  def commands: Map[String, CommandProcessor] = registry.toMap

  def newInstance(loader: ClassLoader, cmdProc: String): Option[CommandProcessor] = {
    Try {
      // A Scala object's singleton lives in the static MODULE$ field of the class named with a
      // trailing $. Passing true runs that class's initialiser.
      Class.forName(cmdProc + "$", true, loader).getField("MODULE$").get(null)
    } match {
      case Success(cp: CommandProcessor) => Some(cp)
      case Success(other) =>
        log.error(s"Can't load command processor: $cmdProc, got $other")
        None
      case Failure(err) =>
        log.error(s"Can't load command processor: $cmdProc: $err")
        None
    }
  }

}

trait CommandProcessor {
  def name: String
  def help: String
  def usage: String
  def main(params: Seq[String]): Int
}
