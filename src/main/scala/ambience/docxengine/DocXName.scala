/*
 * Gives a name String a distinct type; construction checks nothing.
 */
package ambience.docxengine

final case class DocXName(value: String) extends AnyVal
