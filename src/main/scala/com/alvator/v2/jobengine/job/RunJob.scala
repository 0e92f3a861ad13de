/*
 * Loads a job definition, resolves its parameters, turns its task tree into runnable objects and
 * runs them. The companion object keeps a registry from task type names to runnable classes. Each
 * apply substitutes the supplied parameters into one another and into the job's enabled
 * parameters, then builds RunJob with a root or nested context. Constructing RunJob builds the
 * runnable tree at once, runs it and disposes the context.
 */
package com.alvator.v2.jobengine.job

import java.util.{ Map => JMap }
import java.io._

import scala.collection.mutable.HashMap
import scala.jdk.CollectionConverters._

import ambience.etl.chore.ChoreFileObject
import com.alvator.arch.LoggingHelper
import com.alvator.chore.model.{ CompositeTask, Identifier, Job, Task }
import com.alvator.chore.sax.JobLoader
import com.alvator.chore.JobContext

import com.alvator.arch.job._
import com.alvator.arch.param.Template

class RunJob(job: Job, params: Map[String, String], cxt: JobContext) {

  import RunJob._

  def buildTaskRunnable(cls: Class[_ <: TaskRunnable]): TaskRunnable = {
    val ctors = cls.getConstructors

    // Any count other than exactly one fails, including zero; the class must also have a public
    // no-argument constructor, since that is the one fetched next.
    if (ctors.length != 1) throw new RuntimeException("Class " + cls.getName + " has multiple constructors")

    val ctor = cls.getConstructor()
    ctor.newInstance()
  }

  protected def buildRunnable(task: Task): TaskRunnable = {
    // Callers skip null results, so a disabled composite drops its whole subtree.
    if (!task.isEnabled) return null

    val typeName = task.getTypeName

    getRunnable(typeName) map { cls =>
      try {
        val r = buildTaskRunnable(cls)
        r.setTask(task)
        task match {
          case ctask: CompositeTask =>
            // A CompositeTask's registered class must be a CompositeRunnable, or the cast throws
            // and is reported below as a build failure.
            val cr = r.asInstanceOf[CompositeRunnable]
            ctask.getTaskIterator.asScala foreach { ti =>
              val child = buildRunnable(ti)
              // Children that are disabled or fail to build are left out, and the composite runs
              // with the rest.
              if (child != null) cr.addRunnable(child)
            }
          case _ =>
        }
        r
      } catch {
        case ex: Exception =>
          error("Can't build runnable: " + ex, ex)
          JobLogging.add(JobUnableToComplete("Can't build runnable: " + ex))
          // Build failures are recorded in JobLogging instead of thrown, so a failed root means
          // nothing runs.
          null
      }
    } getOrElse {
      warn("Don't know how to run task " + typeName)
      JobLogging.add(JobUnableToComplete("Don't know how to run task " + typeName))
      null
    }
  }

  // The constructor body itself performs the run, so creating a RunJob executes the job.
  try {
    val r = buildRunnable(job)
    try {
      if (r != null) r.run(cxt)
    } finally {
      // Disposal happens whether the run returns or throws.
      cxt.dispose()
    }
  } catch {
    // Only TaskException is logged here before rethrowing; other exceptions pass through unlogged.
    case ex: TaskException =>
      error(s"Can't complete job: $ex", ex)
      throw ex
  }
}

object RunJob extends LoggingHelper {
  /**
   * One registry is shared by every RunJob instance.
   */
  private val m_Classes = new HashMap[String, Class[_ <: TaskRunnable]]()
  m_Classes.put("Action", classOf[ActionRunnable])
  m_Classes.put("Ant", classOf[AntRunnable])
  m_Classes.put("CallJob", classOf[CallJobRunnable])
  m_Classes.put("Command", classOf[CommandRunnable])
  m_Classes.put("DataLoop", classOf[DataLoopRunnable])
  m_Classes.put("Echo", classOf[EchoRunnable])
  m_Classes.put("FileLoop", classOf[FileLoopRunnable])
  m_Classes.put("GenerateData", classOf[GenerateDataRunnable])
  m_Classes.put("Job", classOf[JobRunnable])
  m_Classes.put("Loop", classOf[LoopRunnable])
  m_Classes.put("Parallel", classOf[ParallelRunnable])
  m_Classes.put("RenderReport", classOf[RenderReportRunnable])
  m_Classes.put("Script", classOf[ScriptRunnable])
  m_Classes.put("OnFailure", classOf[OnFailureRunnable])
  m_Classes.put("SendMail", classOf[SendMailRunnable])

  /**
   * A name already present is replaced, so built-in types can be overridden.
   */
  def registerTaskRunnable(name: String, cls: Class[_ <: TaskRunnable]): Unit = {
    m_Classes.put(name, cls)
  }

  def getRunnable(typeName: String): Option[Class[_ <: TaskRunnable]] = {
    m_Classes.get(typeName)
  }

  def getParams(cxt: JobContext, id: Identifier): Map[String, String] = {
    id.getParameterIterator.asScala.filter { p =>
      p.isEnabled
    }.map { p =>
      // Values go through the context's substitution; keys are kept as given.
      p.getKey -> cxt.substitute(p.getValue)
    }.toMap
  }

  def getParamsJ(cxt: JobContext, id: Identifier): JMap[String, String] = {
    getParams(cxt, id).asJava
  }

  protected def fixupParameters(job: Job, params: Map[String, String]) = {
    // With null or empty params, the job's parameters stay unchanged.
    if (params != null && ! params.isEmpty) {
      job.getParameterIterator.asScala.filter { p =>
        p.isEnabled
      }.foreach { p =>
        // Job parameters are rewritten in place, so the job object itself is altered.
        p.setValue(Template(p.getValue).substitute(params.lift))
      }
    }
  }

  protected def buildContextParams(job: Job): Map[String, String] = {
    job.getParameterList.asScala.filter { p =>
      p.isEnabled
    }.map { p =>
      p.getKey -> p.getValue
    }.toMap
  }

  def loadJob(fo: ChoreFileObject): Job = {
    try {
      JobLoader.readJob(fo)
    } catch {
      case ex: IOException =>
        error("Can't load job: " + ex, ex)
        // IOException becomes RecoverableException; other exceptions propagate as they are.
        throw new RecoverableException(ex)
    }
  }

  def apply(fo: ChoreFileObject, params: JMap[String, String]): RunJob = {
    apply(fo, params.asScala.toMap)
  }

  def apply(fo: ChoreFileObject, params: Map[String, String]): RunJob = {
    val job = loadJob(fo)

    // resolve references between the supplied parameters
    val workingParams: Map[String, String] = params.map(p => (p._1, Template(p._2).substitute(params.lift)))
    // Each value was substituted in one pass against the original map, not against
    // already-resolved values.
    fixupParameters(job, workingParams)

    new RunJob(job, workingParams, new RootJobContext(job))
  }

  def apply(jcxt: JobContext, params: Map[String, String]): RunJob = {
    val job = jcxt.getJob
    val workingParams: Map[String, String] = params.map(p => (p._1, Template(p._2).substitute(params.lift)))
    fixupParameters(job, workingParams)
    // This runs after fixupParameters, so the nested context sees the substituted values.
    val cxtParams = buildContextParams(job)
    val cxt = new NestedJobContext(jcxt, job, cxtParams)

    new RunJob(job, workingParams, cxt)
  }
}
