/*
 * Wraps a String in its own type without any validation.
 */
package ambience.docxengine

final case class DocXId(value: String) extends AnyVal
