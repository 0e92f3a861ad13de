/*
 * Loads the id and name of each enabled, named chainset document the given user may access. The
 * user's access filter is combined with the exists and enabled filters, and the query projects
 * only _id and name. getIdName turns each document into a ChainSetIdName, and flatMap drops any
 * document missing either value.
 */
package ambience.etl

import ambience.api.ChainSetAPI.ChainSetIdName
import ambience.codex.URFilter
import ambience.module.UserDB
import com.alvator.codex.CodexFilter.{And, Eq, Exists}
import com.alvator.codex.CodexFindOptions
import com.alvator.codex.CodexFindOptions.Retain
import monix.eval.Task
import org.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object GetAllChainsetNamesAndIds  {
  def apply(user: UserDB.User): Task[List[ChainSetIdName]] = {
    val userFilter = URFilter.accessFilter(user)

    for {
      cltn  <- ETLCollections.chainsetsCltnT
      docs  <- cltn.findO(And(userFilter, exists, enabled), retain).toListL
      idName <- Task(docs.flatMap(doc => getIdName(doc)))
    } yield idName
  }

  val exists = Exists("name")
  val enabled = Eq("enabled", new BsonBoolean(true))
  val retain = CodexFindOptions.projections(Retain("_id", "name"))

  def getIdName(doc: Document): Option[ChainSetIdName] = {
    for {
      _id  <- doc.get[BsonString]("_id").map(_.getValue)
      name <- doc.get[BsonString]("name").map(_.getValue)
    } yield ChainSetIdName(_id, name)
  }
}
