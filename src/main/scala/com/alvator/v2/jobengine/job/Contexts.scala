package com.alvator.v2.jobengine.job

import com.alvator.arch.LoggingHelper
import com.alvator.arch.job.{JobInfo, JobLogging}
import com.alvator.arch.param.Template
import com.alvator.chore.JobContext
import com.alvator.chore.model.Job
import org.mozilla.javascript.{Context, ScriptableObject}

import scala.jdk.CollectionConverters._

/**
 * A context with parameters of its own over a parent's: `${name}` in a text is replaced by the scoped value, else
 * by the parent's. Log lines go to the job log of the run. Disposing a scoped context leaves its parent alone.
 */
abstract class ScopedJobContext(parent: JobContext, params: Map[String, String]) extends JobContext {
  def job: Job
  def getJob: Job = job
  def getScope: List[ScriptableObject] = parent.getScope
  def getProperty(s: String): String = params.getOrElse(s, parent.getProperty(s))
  def substitute(s: String): String =
    if (s == null) s else parent.substitute(Template(s).substitute(params.get))
  def debug(component: String, msg: String): Unit = parent.debug(component, msg)
  def info(component: String, msg: String): Unit = parent.info(component, msg)
  def warn(component: String, msg: String): Unit = parent.warn(component, msg)
  def error(component: String, msg: String): Unit = parent.error(component, msg)
  def dispose(): Unit = ()
}

/** The context of a job run: the job's enabled parameters, the job log, a JavaScript scope for scripts. */
class RootJobContext(job: Job) extends JobContext {
  private val params: Map[String, String] =
    job.getParameterList.asScala.filter(_.isEnabled).map(p => p.getKey -> p.getValue).toMap
  private lazy val scope: ScriptableObject = {
    val cx = Context.enter()
    try cx.initStandardObjects() finally Context.exit()
  }

  def getJob: Job = job
  def getScope: List[ScriptableObject] = List(scope)
  def getProperty(s: String): String = params.getOrElse(s, null)
  def substitute(s: String): String = if (s == null) s else Template(s).substitute(params.get)
  def debug(component: String, msg: String): Unit = if (JobLogging.getInstance.level == LoggingHelper.Debug) JobLogging.add(JobInfo(component, msg))
  def info(component: String, msg: String): Unit = JobLogging.info(component, msg)
  def warn(component: String, msg: String): Unit = JobLogging.add(JobInfo(component, s"Warning: $msg"))
  def error(component: String, msg: String): Unit = JobLogging.getInstance.error(component, msg)
  def dispose(): Unit = ()
}
