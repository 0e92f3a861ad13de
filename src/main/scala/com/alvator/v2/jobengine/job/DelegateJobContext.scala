/*
 * A job context that forwards every member shown here unchanged to a parent context. Subclasses
 * can override selected members while the rest still reach the parent.
 */
package com.alvator.v2.jobengine.job

import com.alvator.chore.JobContext
import com.alvator.chore.model.Job
import org.mozilla.javascript.ScriptableObject

class DelegateJobContext(val parent: JobContext) extends JobContext {
  override def getJob: Job = parent.getJob

  override def getScope: List[ScriptableObject] = parent.getScope

  override def substitute(s: String): String = parent.substitute(s)

  override def getProperty(s: String): String = parent.getProperty(s)

  override def debug(component: String, msg: String): Unit = parent.debug(component, msg)

  override def error(component: String, msg: String): Unit = parent.error(component, msg)

  override def info(component: String, msg: String): Unit = parent.info(component, msg)

  override def warn(component: String, msg: String): Unit = parent.warn(component, msg)

  /**
   * Disposing the delegate disposes the parent as well.
   */
  override def dispose(): Unit = parent.dispose()
}
