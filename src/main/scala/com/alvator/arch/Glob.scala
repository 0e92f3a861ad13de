package com.alvator.arch

import java.nio.file.{FileSystems, Paths}

import scala.util.Try

/** A path pattern in java.nio glob syntax, such as "*.js". */
final case class Glob(pattern: String) {
  override def toString: String = pattern
}

object GlobMatcher {
  /** Whether the path matches the glob; a malformed glob or path matches nothing. */
  def matches(path: String, glob: Glob): Boolean =
    Try(FileSystems.getDefault.getPathMatcher("glob:" + glob.pattern).matches(Paths.get(path))).getOrElse(false)
}
