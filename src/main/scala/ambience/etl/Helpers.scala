package ambience.etl

import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.panel.Panel.SelectChoice
import com.alvator.arch.Elixir
import io.circe.Json
import monix.eval.Task

/** Look-ups that step panels and steps share. */
object Helpers {

  /** The chains of the chain set, by name, for a select. */
  def getChainChoices(user: User, chainSetId: ChainSetId): Task[List[SelectChoice]] =
    getChainSet(user, chainSetId).map(_.toList.flatMap(_.chains.keys).sorted.map(n => SelectChoice(n, Json.fromString(n))))

  def getChainSet(user: User, chainSetId: ChainSetId): Task[Option[ETLChainSet]] =
    ChainSetLoader.getChainSet(user, chainSetId)

  /** The enabled user of that name. */
  def user(name: String): Task[Option[User]] = UserDB.filterEnabled(Elixir.get[UserDB].getUserByName(name))
}
