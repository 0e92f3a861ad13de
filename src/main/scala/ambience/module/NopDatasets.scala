/*
 * Implements Datasets with no data: every lookup completes at once with an empty set, list, map or
 * schema, every build method returns an empty stream, and bumpETag fails. The companion object is
 * a ready shared instance.
 */
package ambience.module

import ambience.api.Datasets
import com.alvator.codex.CodexAggregation
import com.alvator.coredata.Data.Schema
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import io.circe.Json

class NopDatasets extends Datasets {
  import Datasets.{DSInfo, Name, NameAndType}
  import Datasets.Parameters
  import Datasets.Type
  import ambience.module.UserDB.User

  /**
   * Task is covariant, so this one completed Task of Nil serves every List return type below.
   */
  val TNil                = Task.now(Nil)
  /**
   * A Schema built from an empty list, returned by both getSchema and inferSchema.
   */
  val TSchema             = Task.now(Schema(Nil))

  override def getLabels(): Task[Set[String]] = Task.now(Set.empty[String])

  override def getDatasets(user: User): Task[List[Name]] = TNil

  override def getDatasets(user: User, dsType: Type): Task[List[Name]] = TNil

  override def getDatasetsWithType(user: User): Task[List[NameAndType]] = TNil

  /**
   * The workgroup ids are ignored, as in every method here that takes them.
   */
  def getDatasetsWithWorkgroups(user: User, workgroupIds: Set[String]): Task[List[Name]] = TNil

  override def getSchema(user: User, datasetName: Name): Task[Schema] = TSchema

  override def getDatasetsWithSchema(user: User): Task[Map[Name, Schema]] = {
    Task.now(Map.empty[Name, Schema])
  }

  override def getDatasetsWithWorkgroupsAndSchemas(user: User, workgroupIds: Set[String]): Task[Map[Name, Schema]] = {
    Task.now(Map.empty[Name, Schema])
  }

  override def getDatasetInfo(user: User): Task[List[DSInfo]]                          = TNil
  override def getDatasetInfo(user: User, workgroupIds: Set[String]): Task[List[DSInfo]] = TNil

  override def inferSchema(user: User, datasetName: Name): Task[Schema] = TSchema

  /**
   * Consumers get a stream that completes with no documents rather than an error.
   */
  override def buildRecords(user: User,
                   datasetName: Name,
                   parameters: Parameters): Observable[Document] = Observable.empty

  override def buildAggregate(user: User,
                     datasetName: Name,
                     parameters: Parameters,
                     steps: List[Json]): Observable[Document] = Observable.empty

  override def buildCodexAggregate(user: User,
                          datasetName: Name,
                          parameters: Parameters,
                          steps: List[CodexAggregation.Step]): Observable[Document] = Observable.empty

  /**
   * The error is raised when the task runs, not when bumpETag is called.
   */
  override def bumpETag(user: User, datasetName: Name): Task[String] = Task.raiseError(new UnsupportedOperationException)
}

object NopDatasets extends NopDatasets
