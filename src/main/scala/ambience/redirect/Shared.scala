/*
 * Maps redirect status labels to HTTP codes and back, treating any unrecognized label or code as
 * 303.
 */
package ambience
package redirect

object Shared {

  val Disallowed: String = "?#%[].\\"

  val Http303: String = "See Other (303)"

  val Http307: String = "Temporary Redirect (307)"

  val Http308: String = "Permanent Redirect (308)"

  /**
   * Labels compare by exact equality, so "see other (303)" or any other variant falls through to
   * 303.
   */
  def convertToInt(s: String) =
    s match {
      case Http307 => 307
      case Http308 => 308
      case _       => 303
    }

  def convertToString(i: Int) =
    i match {
      case 307 => Http307
      case 308 => Http308
      case _   => Http303
    }
}
