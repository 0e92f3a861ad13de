/*
 * Entry point that looks up the first argument as a command and runs it with the remaining
 * arguments, exiting with the command's return code. With no arguments it lists the commands and
 * exits 0; an unknown command exits -1.
 */
package ambience.cli

import ambience.module.{AmbienceRunMode, ConfigLoader}
import com.alvator.arch.Elixir
import com.alvator.arch.info.RunMode
import com.typesafe.config.Config

object AmbienceCLI {
  def main(args: Array[String]): Unit = {
    args.toList match {
      case Nil | "test-mongodb" :: Nil => // Don't need to do anything
      case _ =>
        // This is skipped for no arguments or for test-mongodb alone, so those run without loading
        // configuration.
        implicit val myConfig: Config = ConfigLoader.config
        Elixir.registerInstance(myConfig)
        Elixir.register[RunMode, AmbienceRunMode]
    }

    args.toList match {
      case Nil =>
        println("Available commands: ")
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
