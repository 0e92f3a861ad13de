/*
 * Delegates to the identity library's interactive Hash with no arguments, always returning 0.
 */
package ambience.cli

object Hash extends CommandProcessor {
  val name = "hash"

  val help = "Hashes text for use in passwords."

  val usage = "hash  (and then follow prompts)"

  def main(params: Seq[String]) = {
    com.alvator.identity.Hash.main(Array.empty[String])
    0
  }
}
