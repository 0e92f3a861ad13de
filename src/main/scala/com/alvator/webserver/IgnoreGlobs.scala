/*
 * Decides whether a path matches any configured ignore glob, memoizing answers in an
 * insertion-ordered cache under the object's lock. Globs and cap are read lazily from Config.
 */
package com.alvator.webserver

import scala.collection.mutable.LinkedHashMap
import scala.jdk.CollectionConverters._
import com.alvator.arch.{Elixir, Glob, GlobMatcher, LoggingHelper2}
import com.typesafe.config.Config

object IgnoreGlobs extends LoggingHelper2 {

  /**
   * Never above 100: a configured 500 yields 100.
   */
  lazy val CapSize: Int = math.min(100, Elixir.get[Config].getInt("elixir.gravity.route-logging.cache-cap"))

  lazy val IgnoreGlobs: List[Glob] = {
    val globs: List[Glob] = Elixir.get[Config].getStringList("elixir.gravity.route-logging.ignore").asScala.toList map (Glob(_))
    log.info{"Ignoring: " + (globs mkString ", ")}
    globs
  }

  def ignore(path: String): Boolean = {
    if (IgnoreGlobs.isEmpty)
      false
    else
      synchronized {
        // The default argument is evaluated only on a miss, so eviction comes before insertion.
        cache.getOrElseUpdate(path, computeAndCap(path))
      }
  }

  // Drops the oldest cached result once the cache has reached CapSize
  private def computeAndCap(path: String): Boolean = {
    if (cache.size == CapSize)
      removeOldestEntry(cache)
    compute(path)
  }

  def compute(path: String): Boolean = IgnoreGlobs exists (GlobMatcher.matches(path, _))

  /**
   * The head is the earliest-inserted key, so eviction is first-in-first-out, not by recent use.
   */
  private def removeOldestEntry[K](m: LinkedHashMap[K,_]): m.type = m.headOption match {
    case Some(head) => m -= head._1
    case None       => m
  }

  private val cache = LinkedHashMap[String,Boolean]().empty
}
