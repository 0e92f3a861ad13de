package ambience.etl

import ambience.api.ChainSetAPI
import ambience.api.ChainSetAPI.{ChainSetIdName, ChainSetInfo, Marker}
import ambience.codex.URFilter
import ambience.module.UserDB.User
import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexFilter.{And, Eq, Exists, In}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString}

/** The enabled chain sets a user may see; with a marker, only those holding a step of the marker's type. */
class ETLChainSetAPI extends ChainSetAPI {

  def getChainsetIdNames(user: User): Task[List[ChainSetIdName]] = GetAllChainsetNamesAndIds(user)

  def getChainsets(user: User): Task[List[ChainSetInfo]] = infos(user, None, CodexFilter.All)

  def getChainsetsWithMarker(user: User, marker: Marker): Task[List[ChainSetInfo]] =
    infos(user, Some(marker), CodexFilter.All)

  def getChainsetsForWorkgroups(user: User, workgroups: Set[String]): Task[List[ChainSetInfo]] =
    infos(user, None, inWorkgroups(workgroups))

  def getChainsetsWithMarkerForWorkgroups(user: User, marker: Marker, workgroups: Set[String]): Task[List[ChainSetInfo]] =
    infos(user, Some(marker), inWorkgroups(workgroups))

  private def inWorkgroups(workgroups: Set[String]): CodexFilter = In("workgroups", workgroups.map(BsonString(_)))

  /** With a marker, a set lists only its chains that hold an enabled step of the marker's type. */
  private def infos(user: User, marker: Option[Marker], filter: CodexFilter): Task[List[ChainSetInfo]] =
    for {
      cltn <- ETLCollections.chainsetsCltnT
      docs <- cltn.findO(And(URFilter.accessFilter(user), Exists("name"), Eq("enabled", BsonBoolean(true)), filter)).toListL
    } yield docs.flatMap(ChainSetLoader.decode).flatMap { set =>
      val chains = set.chains.values.filter { chain =>
        marker.forall(m => chain.steps.exists(s => !s.disabled && s.stepType.id == m.id))
      }.map(_.name).toList.sorted
      if (marker.isDefined && chains.isEmpty) None else Some(ChainSetInfo(set._id, set.name, chains))
    }.sortBy(_.name)
}
