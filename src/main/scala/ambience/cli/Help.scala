/*
 * Prints the usage of the command named by the first argument, or its own usage when none is
 * given.
 */
package ambience
package cli

object Help extends CommandProcessor {
    val name = "help"
    val help = "Provides usage help on other commands. (help <command>)"
    val usage = "help <command>"
    def main(params: Seq[String]): Int = {
        params.headOption match {
          case Some(command) =>
              CommandProcessor.commands.get(command) match {
                case Some(cp) => println(cp.usage)
                case None => println(s"Command $command not found")
              }
          case None => println(usage)
        }
        // The exit status is 0 in every case, including an unknown command name.
        0
    }
}
