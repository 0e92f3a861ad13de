/*
 * Builds a JSON array describing each configured job engine and, where one is running, its current
 * job. Engine definitions come from the SystemInfo collection, and running jobs from JobQueue
 * entries with status Processing. The running jobs are enriched with role data and an elapsed
 * duration, and get joins the two lists on a key of the form instance[engine].
 */
package ambience.queuemonitor

import ambience.framework.UserRoleInfo2
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexCollection, CodexFilter, CodexDB}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson._
import com.alvator.arch.Elixir

import scala.jdk.CollectionConverters._

object EngineInfoHelper extends LoggingHelper2 {
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]
  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("SystemInfo")
  lazy val jqCltnT: Task[CodexCollection] = codexDB.getCodexCollection("JobQueue")
  
  /**
   * The per-engine JSON texts are joined into one array string, which is "[]" when there are none;
   * a parse failure is logged and yields an empty array instead of failing the task.
   */
  def get(): Task[Json] =
    getInstanceInfo.flatMap { instanceInfo =>
      getRunningEngines.map { engines =>
        val text = instanceInfo.flatMap { info =>
          info.jobEngines.map { je =>
            val engine = s"${info.name}[${je.name}]"
            // Only the first matching running job is used, and running jobs that match no
            // configured engine are left out of the result.
            val docOpt = engines.find(_.get[BsonString]("engine").exists(_.getValue == engine))
            docOpt match {
              case Some(doc) =>
                doc.updated("jobTypes", je.types.mkString(", ")).toJson()

              case None =>
                Document("engine" -> engine, "jobTypes" -> je.types.mkString(", ")).toJson()
            }
          }
        }.mkString("[", ",\n", "]")
        parse(text) match {
          case Left(err) =>
            log.error(s"Error parsing BSON json output: $err")
            Json.fromValues(Nil)

          case Right(json) =>
            json
        }
      }
    }

  /**
   * Documents lacking a string _id or a jobEngines array are dropped, and non-document entries in
   * jobEngines are skipped.
   */
  def getInstanceInfo: Task[List[InstanceInfo]] =
    cltnT.flatMap {
      _.findO().map { doc =>
        for {
          name <- doc.get[BsonString]("_id").map(_.getValue)
          ens  <- doc.get[BsonArray]("jobEngines").map {
            _.asScala.flatMap(
              v => if(v.isDocument) Some(Document(v.asDocument())) else None
            ).toList
          }
        } yield InstanceInfo(name, ens.flatMap(JobEngineInfo(_)))
      }.toListL.map { _.flatten }
    }

  def getRunningEngines: Task[List[Document]] =
    for {
      jqCltn <- jqCltnT
      info <- UserRoleInfo2.load()
      res <- {
        def aug(doc: Document): Document = {
          augmentDuration(JobsManager.augment(info)(doc))
        }
        jqCltn.findO(CodexFilter.Eq("status", BsonString("Processing"))).toListL.map {
          r => r.map(doc => aug(doc))
        }
      }
    } yield res

  /**
   * Duration is measured from the "at" time of the second history entry, e.g. started at 1000 and
   * now 61000 gives 60000 ms; if the status is not Processing or that entry or field is missing,
   * the document comes back unchanged.
   */
  def augmentDuration(doc: Document): Document =
    (for {
      status <- doc.get[BsonString]("status").map(_.getValue)
      _      <- Option.when(status == "Processing")(())
      started <- doc.get[BsonArray]("history").flatMap(_.getValues.asScala.toList.lift(1))
      startTime <- Option.when(started.isDocument)(Document(started.asDocument())).flatMap(_.get[BsonDateTime]("at")).map(_.getValue)
    } yield {
      val duration = System.currentTimeMillis - startTime
      doc.updated("duration" -> BsonInt64(duration))
    }) getOrElse {
      doc
    }
}
