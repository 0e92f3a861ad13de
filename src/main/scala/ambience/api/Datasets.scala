/*
 * Declares an asynchronous dataset service: lookups of labels, dataset names, types and schemas
 * return monix Tasks, while record and aggregation queries return Observables of MongoDB
 * Documents, delivered as a stream. Every per-dataset operation takes the calling User, and the
 * companion object supplies typed wrappers for dataset names, types and parameters.
 */
package ambience
package api

import com.alvator.codex.CodexAggregation
import com.alvator.coredata.Data
import org.mongodb.scala.Document
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

import module.UserDB.User
import Datasets.{DSInfo, Name, NameAndType, Parameters, Type}

trait Datasets:

  def getLabels(): Task[Set[String]]

  def getDatasets(user: User): Task[List[Name]]

  def getDatasets(user: User, dsType: Type): Task[List[Name]]

  def getDatasetsWithWorkgroups(user: User, workgroupIds: Set[String]): Task[List[Name]]

  def getDatasetsWithType(user: User): Task[List[NameAndType]]

  def getSchema(user: User, datasetName: Name): Task[Data.Schema]

  def getDatasetsWithSchema(user: User): Task[Map[Name, Data.Schema]]

  def getDatasetsWithWorkgroupsAndSchemas(
      user: User,
      workgroupIds: Set[String]
  ): Task[Map[Name, Data.Schema]]

  def getDatasetInfo(user: User): Task[List[DSInfo]]

  def getDatasetInfo(user: User, workgroupIds: Set[String]): Task[List[DSInfo]]

  def inferSchema(user: User, datasetName: Name): Task[Data.Schema]

  def buildRecords(
      user: User,
      datasetName: Name,
      parameters: Parameters
  ): Observable[Document]

  /**
   * Aggregation steps arrive here as raw Json, whereas buildCodexAggregate takes typed
   * CodexAggregation.Step values, and both produce an Observable rather than a Task.
   */
  def buildAggregate(
      user: User,
      datasetName: Name,
      parameters: Parameters,
      steps: List[Json]
  ): Observable[Document]

  def buildCodexAggregate(
      user: User,
      datasetName: Name,
      parameters: Parameters,
      steps: List[CodexAggregation.Step]
  ): Observable[Document]

  /** Update the e-tag of a dataset. Return the new e-tag.
    */
  def bumpETag(user: User, datasetName: Name): Task[String]

object Datasets:

  /**
   * Value-class wrappers let the compiler keep dataset names and types from being swapped for each
   * other or for plain strings.
   */
  final case class Name(value: String) extends AnyVal

  final case class Type(value: String) extends AnyVal

  final case class NameAndType(name: Name, dsType: Type)

  final case class Parameters(json: Json)

  final case class DSInfo(name: Name, dsType: Type, schema: Data.Schema)
