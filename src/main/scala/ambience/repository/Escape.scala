/*
 * Backslash-escapes regex metacharacters in a string, so a.b becomes a\.b.
 */
package ambience
package repository

object Escape:
  val RegExChars = Set('-','\\','/','^','$','*','+','?','.','(',')','|','[',']','{','}')
  def regex(s: String) = s.flatMap(c => if (RegExChars.contains(c)) s"\\$c" else s"$c")
