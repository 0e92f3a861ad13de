/*
 * Reads enabled chain sets from the ChainSets collection and keeps only the chains whose enabled
 * steps include the daemon signature step. loadChainsets queries the collection, getChains turns
 * each set's chains subdocument into Chain values, and getStepIds extracts the step type ids; sets
 * left with no matching chain are dropped.
 */
package ambience.etl.daemon

import ambience.module.AmbienceDB.BsonTrue
import ambience.module.UserDB.User
import com.alvator.codex.CodexCollection
import com.alvator.codex.CodexFilter._
import monix.eval.Task
import org.bson.{BsonArray, BsonBoolean, BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

class ChainSetManager(module: ETLDaemonModule) {
  import module.codexDB

  private val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("ChainSets")

  /**
   * Documents lacking a string _id, a string name or a chains subdocument yield None and are
   * removed by flatten.
   */
  def loadChainsets(user: User): Task[List[ChainSet]] = {
    val stepId = "etldaemon.ETLDaemonSignature"
    cltnT.flatMap(coll => coll.findO(And(Exists("name"), Eq("enabled", BsonTrue))).map{doc =>
      for {
        id <- doc.get[BsonString]("_id").map(_.getValue)
        name <- doc.get[BsonString]("name").map(_.getValue)
        chains <- doc.get[BsonDocument]("chains").map(Document(_))
      } yield ChainSet(id, name, getChains(stepId, chains))
    }.toListL.map(_.flatten.filter(_.chains.nonEmpty)))
  }

  def getChains(stepId: String, doc: Document): List[Chain] = {
    // Only subdocument values of chains are read; a chain also needs a string name and a steps
    // array, otherwise it is skipped.
    val values = doc.values.flatMap(v => if (v.isDocument) Some(Document(v.asDocument())) else None).toList

    values.flatMap(c => for {
      name <- c.get[BsonString]("name").map(_.getValue)
      steps <- c.get[BsonArray]("steps").map(_.getValues.asScala.toList)
    } yield Chain(name, getStepIds(steps))).filter(_.stepsIds.contains(stepId))
  }

  def getStepIds(values: List[BsonValue]): List[String] = {
    val docs = values.flatMap(v => if (v.isDocument) Some(Document(v.asDocument())) else None)
    // only steps that explicitly carry "disabled": false are kept
    val enabledSteps = docs.filter(_.get[BsonBoolean]("disabled").exists(!_.getValue))

    enabledSteps.flatMap { d =>
      for {
        // A step without a stepType document holding a string id contributes no id.
        stepType <- d.get[BsonDocument]("stepType").map(Document(_))
        id <- stepType.get[BsonString]("id").map(_.getValue)
      } yield id
    }
  }
}
