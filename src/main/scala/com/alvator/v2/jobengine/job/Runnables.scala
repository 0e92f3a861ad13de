package com.alvator.v2.jobengine.job

import scala.concurrent.{Await, Future}
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._

import ambience.etl.chore.{ChoreFileObject, ChoreRepository, GenerateDataLogic}
import com.alvator.arch.Elixir
import com.alvator.arch.job.{JobLogging, JobUnableToComplete}
import com.alvator.chore.JobContext
import com.alvator.chore.model.{Job, Task}
import com.alvator.data2.{DataSourceManager, DataTable, DefaultPushContext}
import org.mozilla.javascript.Context

/** The tasks of a job, in order; its OnFailure blocks run when one fails. */
class JobRunnable extends BaseCompositeRunnable {
  def run(cxt: JobContext): Unit = runAll(cxt)
}

/** Tasks run when a sibling task failed (see BaseCompositeRunnable.runAll), in order. */
class OnFailureRunnable extends BaseCompositeRunnable {
  def run(cxt: JobContext): Unit = runnables.foreach(_.run(cxt))
}

/** The tasks side by side; it ends when all have, failing with the first failure. */
class ParallelRunnable extends BaseCompositeRunnable {
  def run(cxt: JobContext): Unit = {
    import scala.concurrent.ExecutionContext.Implicits.global
    val logging = JobLogging.getInstance
    val all = runnables.toList.map(r => Future(JobLogging.run(logging)(r.run(cxt))._2))
    Await.result(Future.sequence(all.map(_.transform(scala.util.Success(_)))), Duration.Inf)
      .collectFirst { case scala.util.Failure(ex) => ex }.foreach(throw _)
  }
}

/** The tasks `count` times; `${var}` (default `index`) holds the round, from 1. */
class LoopRunnable extends BaseCompositeRunnable {
  def run(cxt: JobContext): Unit = {
    val t = getTask()
    val name = Option(t.property("var")).filter(_.nonEmpty).getOrElse("index")
    (1 to cxt.substitute(t.property("count")).trim.toIntOption.getOrElse(0)).foreach { i =>
      runAll(new ScopedJobContext(cxt, Map(name -> i.toString)) { val job: Job = cxt.getJob })
    }
  }
}

/** The tasks once for each file of the repository folder `folder`; `${var}` (default `file`) holds its path. */
class FileLoopRunnable extends BaseCompositeRunnable {
  def run(cxt: JobContext): Unit = {
    val t = getTask()
    val name = Option(t.property("var")).filter(_.nonEmpty).getOrElse("file")
    val folder = cxt.substitute(t.property("folder"))
    val files: Array[ChoreFileObject] = ChoreRepository.getFile(folder).map(_.getChildrenJ).getOrElse {
      throw new NonRecoverableException(s"Folder not available: $folder")
    }
    files.filter(_.isData).sortBy(_.getPath).foreach { fo =>
      runAll(new ScopedJobContext(cxt, Map(name -> fo.getPath)) { val job: Job = cxt.getJob })
    }
  }
}

/** The task's settings other than `own` and `enabled`, substituted: the parameters it passes on. */
private def taskParameters(t: Task, cxt: JobContext, own: String*): Map[String, String] =
  t.propertyNames.filterNot((own :+ "enabled").contains).map(k => k -> cxt.substitute(t.property(k))).toMap

/**
 * The tasks once for each record of the data source `datasource` (found through the registered data-source manager,
 * the task's other settings its parameters); `${column}` holds the record's value of each column.
 */
class DataLoopRunnable extends BaseCompositeRunnable {
  def run(cxt: JobContext): Unit = {
    val t = getTask()
    val name = cxt.substitute(t.property("datasource"))
    val dsm = Elixir.get[DataSourceManager]
    val ds = Option(dsm.getDataSource(dsm, name)).getOrElse(throw new NonRecoverableException(s"Data source not available: $name"))
    val push = new DefaultPushContext()
    push.setParameters(taskParameters(t, cxt, "datasource").asJava)
    val table = DataTable.build(push, ds)
    val s = table.getSchema
    table.getRecords.foreach { r =>
      val values = (0 until s.getColumnCount()).map(i => s.getColumn(i).name -> s.format(s.getColumnType(i), r.getData(i))).toMap
      runAll(new ScopedJobContext(cxt, values) { val job: Job = cxt.getJob })
    }
  }
}

/** Runs the store `datastore` of the composite data source `datasource` (GenerateDataLogic), the task's other settings its parameters. */
class GenerateDataRunnable extends BaseRunnable {
  def run(cxt: JobContext): Unit = {
    val t = getTask()
    GenerateDataLogic.runJ(cxt.substitute(t.property("datasource")), cxt.substitute(t.property("datastore")),
      taskParameters(t, cxt, "datasource", "datastore").asJava)
  }
}

/** An Ant build: Ant is not part of this program, so the task cannot complete. */
class AntRunnable extends BaseRunnable {
  def run(cxt: JobContext): Unit = JobLogging.add(JobUnableToComplete("Ant tasks are not supported"))
}

/** Writes its (substituted) text to the job log. */
class EchoRunnable extends BaseRunnable {
  def run(cxt: JobContext): Unit = cxt.info("Echo", cxt.substitute(getTask().getText))
}

/** Runs its JavaScript text (Rhino) in the job's scope; the job's parameters are readable through `job.getProperty(name)`. */
class ScriptRunnable extends BaseRunnable {
  def run(cxt: JobContext): Unit = {
    val cx = Context.enter()
    try {
      val scope = cx.newObject(cxt.getScope.head)
      scope.setPrototype(cxt.getScope.head)
      scope.setParentScope(null)
      org.mozilla.javascript.ScriptableObject.putProperty(scope, "job", Context.javaToJS(cxt, scope))
      cx.evaluateString(scope, getTask().getText, "Script", 1, null)
    } catch {
      case ex: org.mozilla.javascript.RhinoException => throw new NonRecoverableException(s"Script failed: ${ex.getMessage}")
    } finally Context.exit()
  }
}

/** Runs the job file `name` of the chore repository with this task's parameters (`parameter` elements). */
class CallJobRunnable extends BaseRunnable {
  def run(cxt: JobContext): Unit = {
    val name = cxt.substitute(getTask().property("name"))
    val params = taskParameters(getTask(), cxt, "name")
    ChoreRepository.getFile(name) match {
      case Some(fo) => RunJob(fo, params)
      case None     => throw new NonRecoverableException(s"Job not available: $name")
    }
  }
}
