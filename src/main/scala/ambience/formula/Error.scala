/*
 * Holds a failure's description as one message string, nothing more.
 */
package ambience.formula

final case class Error(msg: String)
