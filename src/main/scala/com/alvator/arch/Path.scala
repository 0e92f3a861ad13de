package com.alvator.arch

/** One segment of a Path; "*" in a route pattern is the WildcardSegment. */
final case class Segment(value: String)

val WildcardSegment: Segment = Segment("*")

/** A slash-separated path, as a list of segments: toString has a leading "/", toRelativeString none. */
final case class Path(segments: List[Segment]) {
  def parts: List[String] = segments.map(_.value)
  def isEmpty: Boolean = segments.isEmpty
  def name: String = parts.lastOption.getOrElse("")
  def parent: Path = Path(segments.dropRight(1))
  def /(child: String): Path = Path(segments ++ Path(child).segments)
  def startsWith(prefix: Path): Boolean = segments.startsWith(prefix.segments)
  def descend(n: Int): Path = Path(segments.drop(n))

  /** The last segment's extension, without the dot. */
  def extension: Option[String] = name.lastIndexOf('.') match {
    case -1 => None
    case i  => Some(name.substring(i + 1))
  }

  /** The last segment with its extension replaced by ext, which carries its dot (".html"). */
  def withExtension(ext: String): Path = {
    val base = name.lastIndexOf('.') match {
      case -1 => name
      case i  => name.substring(0, i)
    }
    Path(segments.dropRight(1) :+ Segment(base + ext))
  }

  def withoutExtension: Path = withExtension("")

  def toRelativeString: String = parts.mkString("/")
  override def toString: String = "/" + toRelativeString
}

object Path {
  def apply(s: String): Path = Path(s.split('/').toList.filter(_.nonEmpty).map(Segment(_)))
}
