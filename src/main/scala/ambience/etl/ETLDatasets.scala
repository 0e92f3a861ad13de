/*
 * Serves the chains marked by a DatasetEndpoint step as datasets of type "etl", looking up
 * ChainSetAPI and ChainRunner in Elixir at each call. Every listing goes through named, which
 * flattens chain-set infos into "<set>/<chain>" names. buildRecords looks a name up again in that
 * same per-user listing and runs its chain, and inferSchema and buildCodexAggregate both consume
 * buildRecords. Each schema listing runs every listed dataset's chain once with empty parameters.
 */
package ambience.etl

import ambience.api.{ChainRunner, ChainSetAPI, Datasets}
import ambience.api.ChainRunner.ChainNameSpec
import ambience.api.ChainSetAPI.{ChainSetInfo, DatasetEndpoint}
import ambience.agg.MongoToCodex
import ambience.codex.MongoDBAggregation
import ambience.module.UserDB.User
import ambience.rmlengine.DatasetFieldAnalysis
import com.alvator.arch.Elixir
import com.alvator.codex.CodexAggregation
import com.alvator.coredata.Data
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.UUID

/**
 * The datasets: the chains holding an enabled `result.DatasetEndpoint` step that the user may see, named
 * "<chain set>/<chain>". A dataset's records are those its chain gives, run as the user with the parameters as its
 * init record; its schema is the fields of the records it gives with no parameters.
 */
class ETLDatasets extends Datasets {
  import Datasets.{DSInfo, Name, NameAndType, Parameters, Type}

  val ChainType: Type = Type("etl")

  /**
   * A set "sales" with chains daily and monthly gives sales/daily and sales/monthly, each paired
   * with ChainNameSpec("sales", chain) so the runner gets the set and chain apart.
   */
  private def named(infos: Task[List[ChainSetInfo]]): Task[List[(Name, ChainNameSpec)]] =
    infos.map(_.flatMap(set => set.chains.map(chain => Name(s"${set.name}/$chain") -> ChainNameSpec(set.name, chain))))

  private def chainSetAPI = Elixir.get[ChainSetAPI]

  /**
   * Labels are the distinct string values of the workgroups field over all chain sets, for any
   * user; values that are not strings are dropped.
   */
  def getLabels(): Task[Set[String]] =
    ETLCollections.chainsetsCltnT.flatMap(_.distinctO("workgroups").collect { case s: BsonString => s.getValue }.toListL).map(_.toSet)

  def getDatasets(user: User): Task[List[Name]] = named(chainSetAPI.getChainsetsWithMarker(user, DatasetEndpoint)).map(_.map(_._1))

  /**
   * Only the "etl" type is served; any other type gives an empty list, not an error.
   */
  def getDatasets(user: User, dsType: Type): Task[List[Name]] =
    if (dsType == ChainType) getDatasets(user) else Task.now(Nil)

  def getDatasetsWithWorkgroups(user: User, workgroupIds: Set[String]): Task[List[Name]] =
    named(chainSetAPI.getChainsetsWithMarkerForWorkgroups(user, DatasetEndpoint, workgroupIds)).map(_.map(_._1))

  def getDatasetsWithType(user: User): Task[List[NameAndType]] = getDatasets(user).map(_.map(NameAndType(_, ChainType)))

  def getSchema(user: User, datasetName: Name): Task[Data.Schema] = inferSchema(user, datasetName)

  /**
   * Task.traverse infers one schema after another, and a failure in any chain fails the whole map.
   */
  private def withSchemas(user: User)(names: List[Name]): Task[Map[Name, Data.Schema]] =
    Task.traverse(names)(name => inferSchema(user, name).map(name -> _)).map(_.toMap)

  def getDatasetsWithSchema(user: User): Task[Map[Name, Data.Schema]] = getDatasets(user).flatMap(withSchemas(user))

  def getDatasetsWithWorkgroupsAndSchemas(user: User, workgroupIds: Set[String]): Task[Map[Name, Data.Schema]] =
    getDatasetsWithWorkgroups(user, workgroupIds).flatMap(withSchemas(user))

  def getDatasetInfo(user: User): Task[List[DSInfo]] =
    getDatasetsWithSchema(user).map(_.toList.map((name, schema) => DSInfo(name, ChainType, schema)))

  def getDatasetInfo(user: User, workgroupIds: Set[String]): Task[List[DSInfo]] =
    getDatasetsWithWorkgroupsAndSchemas(user, workgroupIds).map(_.toList.map((name, schema) => DSInfo(name, ChainType, schema)))

  /**
   * The analysis is mutated by add and passed on as the accumulator; the parameters are an empty
   * JSON object.
   */
  def inferSchema(user: User, datasetName: Name): Task[Data.Schema] =
    buildRecords(user, datasetName, Parameters(EmptyJsonObject))
      .foldLeftL(new DatasetFieldAnalysis(0)) { (analysis, doc) => analysis.add(doc.toBsonDocument); analysis }
      .map(_.results)

  /**
   * The name is matched against the user's own listing, so a user can run only datasets that
   * getDatasets would list for them.
   */
  def buildRecords(user: User, datasetName: Name, parameters: Parameters): Observable[Document] =
    Observable.fromTask(named(chainSetAPI.getChainsetsWithMarker(user, DatasetEndpoint))).flatMap { all =>
      // The backticks compare with datasetName rather than binding a new name.
      all.collectFirst { case (`datasetName`, spec) => spec } match {
        // The chain gets one init record: the parameters JSON object read as a document.
        case Some(spec) => Elixir.get[ChainRunner].runChain(user, spec, Observable.now(Document(parameters.json.noSpaces)))
        case None       => Observable.raiseError(new ETLException(s"Unknown dataset ${datasetName.value}"))
      }
    }

  /** The JSON stages that MongoToCodex reads, as buildCodexAggregate's steps. */
  def buildAggregate(user: User, datasetName: Name, parameters: Parameters, steps: List[Json]): Observable[Document] =
    // Stages for which MongoToCodex gives nothing are dropped.
    buildCodexAggregate(user, datasetName, parameters, steps.flatMap(MongoToCodex(_)))

  /** The records, stored in a collection of the temp database, aggregated there by the steps' MongoDB stages. */
  def buildCodexAggregate(user: User, datasetName: Name, parameters: Parameters,
                          steps: List[CodexAggregation.Step]): Observable[Document] = {
    // A random UUID gives each call its own temporary collection, so concurrent calls never share
    // records.
    val cltn = new RichMongoCollection(Elixir.get[MongoDB].temp.getCollection("elx-dataset-" + UUID.randomUUID))
    // The parameters' fields become the lookup for MongoDBAggregation; parameters that are not an
    // object give an empty lookup.
    val lookup = parameters.json.asObject.map(_.toMap).getOrElse(Map.empty[String, Json])
    val pipeline = MongoDBAggregation(lookup)(steps).map(stage => Document(stage.noSpaces))
    // Records are inserted in batches of up to 1000, and all must be stored before the aggregation
    // starts; guarantee drops the collection whether the stream completes, fails or is cancelled.
    Observable.fromTask(buildRecords(user, datasetName, parameters).bufferTumbling(1000).mapEval(cltn.insertManyT).completedL)
      .flatMap(_ => cltn.aggregateO(pipeline)).guarantee(cltn.dropT())
  }

  /** No e-tag is kept for a chain's records. */
  def bumpETag(user: User, datasetName: Name): Task[String] = Task.raiseError(new UnsupportedOperationException)
}
