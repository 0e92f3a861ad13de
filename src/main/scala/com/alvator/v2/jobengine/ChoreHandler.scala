package com.alvator.v2.jobengine

import java.io.ByteArrayInputStream

import scala.xml._

import com.alvator.arch._
import com.alvator.chore.JobContext
import com.alvator.chore.model.Job
import com.alvator.chore.sax._
import com.alvator.v2.jobengine.job._
import com.alvator.arch.job.{ JobLogging, JobReference }
import com.alvator.arch.XMLUtil._
import com.alvator.arch.XMLUtil.Implicits._
import com.alvator.arch.xml.XMLContent
import ambience.etl.chore.ChoreRepository

// A ChoreHandler executes a Job from a Chore
// i.e. a Process element consisting of a Sequence of Tasks
object ChoreHandler extends LoggingHelper {

  def process(e: Elem): Unit = {
    require(e.label == "chore")
    debug(e.toString)

    val jobName: String = textOrFail(e, "@job")

    JobLogging add JobReference(jobName)

    // A parameter without a name attribute fails the chore, and with duplicate names toMap keeps
    // the last value.
    val parameters: Map[String, String] = (
      for {
        p <- e \ "parameter"
      } yield textOrFail(p, "@name") -> p.text
    ).toMap

    info(s"JobHandler $jobName")
    info(s"JobHandler parameters: ${parameters.mkString(",")}")

    // If it contains a Process / XMLContent, use this as the Job definition
    // otherwise look in the Job directory for the resource-named file
    val optEmbeddedJob = e -?> "job"
    optEmbeddedJob match {
      case Some(je) =>
        // The embedded job is turned back into text and reparsed from UTF-8 bytes, so the encoding
        // here must match what JobBuilder reads.
        val xml: String = XMLContent(je.asInstanceOf[Elem]).toText.text

        val job: Job = JobBuilder.build(new ByteArrayInputStream(xml.getBytes("UTF-8")))

        val jobCxt: JobContext = new RootJobContext(job)

        RunJob(jobCxt, parameters)

      case None =>
        // The repository is consulted only when no job is embedded, so an embedded job wins over a
        // file with the same name.
        ChoreRepository.getFile(jobName) match {
          case Some(fo) =>
            RunJob(fo, parameters)

          case None => throw JobLogging.unableToComplete(
            s"""Job file "$jobName" not found""")
        }
    }
  }
}
