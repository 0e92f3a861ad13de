/*
 * Same dispatch as the Ambience entry point, but it always loads config and binds RunMode to
 * CodexRunMode before listing or running any command.
 */
package ambience.cli

import ambience.module.{CodexRunMode, ConfigLoader}
import com.alvator.arch.Elixir
import com.alvator.arch.info.RunMode
import com.typesafe.config.Config

object CodexCLI {
  def main(args: Array[String]): Unit = {
    implicit val myConfig: Config = ConfigLoader.config
    Elixir.registerInstance(myConfig)
    Elixir.register[RunMode, CodexRunMode]

    args.toList match {
      case Nil =>
        println("Available commands: ")
        // Sorted by registry key, which is each command's name.
        for (cp <- CommandProcessor.commands.toList.sortBy(_._1))
          println(s"  ${cp._2.name} - ${cp._2.help}")
        System.exit(0)

      case head :: tail =>
        CommandProcessor.commands.get(head) match {
          case Some(cp) => System.exit(cp.main(tail))

          case None =>
            System.err.println(s"Command $head not found")
            System.exit(-1)
        }
    }
  }
}
