/*
 * Makes deep copies of MongoDB documents: for each incoming record it reads an ID from the
 * configured key field, loads that document from the configured collection and inserts a copy
 * under a fresh ID. Before the copy is inserted, any field holding an ID found in a scope
 * collection is replaced by the ID of a recursive copy of the document it points to. Before any
 * record is handled, buildState loads the _id of every document in the scope collections into a
 * lookup map, so a field can be matched to its collection. The outcome is written back onto each
 * incoming record as deep-clone, deep-clone-success or deep-clone-error fields. The panel methods
 * read and save the same Info settings as JSON.
 */
package ambience.etl.mongodb

import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.{select, text, textList}
import ambience.etl._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir.get
import com.alvator.arch._
import com.alvator.mongodb.{FindOptions, RichMongoCollection, RichMongoDatabase}
import io.circe
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonObjectId, BsonString, BsonValue}

object MongoDBDeepClone extends PanelBuilder with LoggingHelper2 {

  implicit val exeCxt: scala.concurrent.ExecutionContext = get[SystemConfig].exeCxt

  /**
   * Read lazily from config; deepCloneWithId stops once depth passes it, so nesting stays bounded
   * even when references form a cycle.
   */
  lazy val MaxDepth = get[com.typesafe.config.Config].getInt("ambience.etl.mongodb.deep-clone-limit")

  val True  = BsonBoolean(true)
  val False = BsonBoolean(false)
  val stepType = ETLStepType("mongodb.DeepClone")

  final case class Info(pool       : String = "", collection: String = "",
                        keyField   : String = "", scope     : List[String] = Nil)

  /**
   * lookup maps each known _id to the collection holding it; it starts empty and buildState fills
   * it.
   */
  final case class State(cxt: Builder.Context, db: RichMongoDatabase, info: Info, lookup: Map[BsonValue, RichMongoCollection])

  /**
   * A decoding failure becomes a BuildError; on success the flow runs with the decoded Info.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = step.json.as[Info].bimap({ err => error(step, err) }, { info => run(cxt)(info) })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable settings fall back to an empty Info, so the panel still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    MongoDBDefinition.getCollections(info.pool).map { cltns =>
      Panel(List(
        select("pool"      , "Database"  , circe.Json.fromString(info.pool)      , MongoDBDefinition.Choices , live = true),
        select("collection", "Collection", circe.Json.fromString(info.collection), cltns                     ),
        text  ("keyField"  , "Key Field" , info.keyField          ),
        textList("scope"   , "Scope" , info.scope          )
      ))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: circe.Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      { err => err.message },
      { info => step.copy(json = info.asJson) }
    )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An unknown pool yields a stream that fails when run, not a build error.
    ConnectionPool.getPool(info.pool) match {
      case Some(db) => doRun(State(cxt, new RichMongoDatabase(db), info, Map.empty), from)
      case None     => Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))
    }

  def doRun(state: State, from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val cltn = state.db.getRichCollection(state.info.collection)
    // The lookup is built once per run, before the first record, and every record shares it.
    Observable.fromTask(buildState(state)).flatMap { state  =>
      from.mapEval { doc =>
        deepClone(state, cltn)(doc)
      }
    }
  }

  def buildState(state: State): Task[State] = buildState(state, state.info.scope)

  /**
   * Scope collections are read in list order; if one _id is in two of them, the later collection
   * wins, because ++ replaces existing keys.
   */
  def buildState(state: State, remainder: List[String]): Task[State] = remainder match {
    case Nil        => Task.now(state)
    case head :: tail =>
      val cltn = state.db.getRichCollection(head)

      // Only _id is projected, so whole documents are not loaded.
      cltn.findO(FindOptions.projections(org.mongodb.scala.model.Projections.include("_id")))
        .map { doc => doc("_id") -> cltn }
        .toListL
        .flatMap { items =>
          buildState(state.copy(lookup = state.lookup ++ items), tail)
        }
  }

  def deepClone(state: State, cltn: RichMongoCollection)(doc: ETLRecord): Task[ETLRecord] =
      // The key must be an ObjectId or a UUID-shaped string; anything else gives "Key not found"
      // without a database call.
      doc.get[BsonValue](state.info.keyField) match {
        case Some(_id) if isValidId(_id) =>
          deepCloneWithId(state, cltn, _id, 0).map {
            case Some(newId) => dcSuccess(doc, newId)
            case _           => dcFailure(doc, "Record not found")
          }

        case _                           => Task.now(dcFailure(doc, "Key not found"))
      }

  def deepCloneWithId(state: State, cltn: RichMongoCollection, _id: BsonValue, depth: Int): Task[Option[BsonValue]] = {
    // With a limit of 3, the top document is at depth 0 and references at depths 1 to 3 are
    // copied; one at depth 4 logs a warning and returns None, so cloneField keeps the original ID.
    if (depth > MaxDepth) state.cxt.logT(LogMessage.Warn("MaxDepth exceeded, clone is not proceeding deeper")).as(None)
    else for {
      clone <- cltn.findOneO(org.mongodb.scala.model.Filters.eq("_id", _id)).firstOptionL.flatMap {
                case Some(original) =>
                  // The new ID has the same kind as the old one.
                  val cloneId = newId(_id)
                  doClone(state, depth, cltn, original, cloneId).map { _ => Some(cloneId) }

                case _ => Task.now(None)
              }
    } yield clone
  }

  def doClone(state: State, depth: Int, cltn: RichMongoCollection, doc: ETLRecord, value: BsonValue): Task[Unit] =
      for {
        _    <- state.cxt.logT(LogMessage.Debug(s"doClone ${doc("_id")} to $value"))
        doc2 <- cloneFields(state, depth, doc)
        // Referenced documents are copied before the parent is inserted, so the parent copy
        // already holds the IDs of its child copies.
        _    <- cltn.insertOneT(doc2.updated("_id" -> value))
      } yield ()

  def cloneFields(state: State, depth: Int, doc: ETLRecord): Task[ETLRecord] =
    // mapEval handles fields one at a time in order, so the rebuilt record keeps its field order.
    Observable.fromIterable(doc.toIndexedSeq)
      .mapEval(cloneField(state, depth))
      .toListL
      .map(ETLRecord(_))

  def cloneField(state: State, depth: Int)(pair: (String, BsonValue)): Task[(String, BsonValue)] = {
    val (field, value) = pair
    // _id is skipped so a document does not copy itself; values that are not ID-shaped pass
    // through unchanged.
    if (field == "_id" || !isValidId(value)) Task.now(pair) else
    state.lookup.get(value) match {
      case Some(cltn) =>
        deepCloneWithId(state, cltn, value, depth + 1).flatMap {
          case Some(newId) => state.cxt.logT(LogMessage.Debug(s"Field $field ($value) cloned as $newId")).as(field -> newId)
          case None        => Task.now(pair)
        }

      // IDs not found in any scope collection still point to the original document.
      case None => Task.now(pair)
    }
  }

  def dcSuccess(doc: ETLRecord, newId: BsonValue): ETLRecord =
    doc.updated("deep-clone" -> newId, "deep-clone-success" -> True)

  def dcFailure(doc: ETLRecord, msg: String): ETLRecord =
    doc.updated("deep-clone-error" -> BsonString(msg), "deep-clone-success" -> False)

  def isValidId(bv: BsonValue): Boolean = bv match {
    case _: BsonObjectId           => true
    case bs: BsonString            => isValidUUID(bs.getValue)
    case _                         => false
  }

  /**
   * Only lengths are checked: "123e4567-e89b-12d3-a456-426614174000" has 36 characters and groups
   * of 8,4,4,4,12, so it passes; any characters in that layout would also pass.
   */
  def isValidUUID(s: String): Boolean = s.length == 36 && s.split('-').map(_.length).toList == List(8,4,4,4,12)

  def newId(bv: BsonValue): BsonValue = bv match {
    // String IDs get a random UUID, and every other kind gets a new ObjectId.
    case _: BsonString => BsonString(java.util.UUID.randomUUID.toString)
    case _             => BsonObjectId()
  }
}
