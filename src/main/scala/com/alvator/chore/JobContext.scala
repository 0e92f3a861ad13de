/*
 * Declares what a running job exposes: the job, its Rhino scopes, string substitution, property
 * lookup, logging by component and level, and disposal. The companion converts a scope list to a
 * Java list.
 */
package com.alvator.chore

import com.alvator.chore.model.Job
import org.mozilla.javascript.ScriptableObject

trait JobContext:

  def getJob: Job

  def getScope: List[ScriptableObject]

  def substitute(s: String): String

  def getProperty(s: String): String

  def debug(component: String, msg: String): Unit

  def info(component: String, msg: String): Unit

  def warn(component: String, msg: String): Unit

  def error(component: String, msg: String): Unit

  def dispose(): Unit

object JobContext:

  /**
   * Helper to wrap a Scala list of [[ScriptableObject]] into a Java list.
   */
  def asJava(list: List[ScriptableObject]): java.util.List[ScriptableObject] =
    import scala.jdk.CollectionConverters.*
    list.asJava
