/*
 * Finds a chain set by name or by id through ChainSetLoader, builds the named chain with
 * ChainBuilder and applies the built flow to the caller's records. A plain list of steps is first
 * wrapped as a set holding one chain. A set that is not found, or a chain that fails to build,
 * becomes a ChainRunnerException raised inside the returned Observable, not thrown to the caller.
 */
package ambience.etl
package job

import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainIdSpec, ChainNameSpec, ChainRunnerException, ChainSpec, ChainStep}
import ambience.module.UserDB.User
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** Runs a chain of a stored chain set (which the user may see), or a list of steps, over the given records. */
class ETLChainRunner extends ChainRunner {

  def runChain(user: User, chainSpec: ChainSpec, init: Observable[Document]): Observable[Document] =
    // The set is loaded only when the returned Observable is subscribed, and once for each
    // subscription.
    Observable.fromTask(ETLChainRunner.load(user, chainSpec)).flatMap {
      case Some(chainSet) => ETLChainRunner.run(user, chainSet, chainSpec.chainName, init)
      case None           => Observable.raiseError(new ChainRunnerException(s"No chain set for $chainSpec"))
    }

  def runChain(user: User, description: String, chain: List[ChainStep], init: Observable[Document]): Observable[Document] = {
    val steps = chain.map(s => ETLStep(ETLStepType(s.stepType.value), s.json))
    // The description is the set's name, the chain's name and its key in the map, so run finds the
    // chain under that same name.
    ETLChainRunner.run(user, ETLChainSet(name = description, chains = Map(description -> ETLChain(description, steps))),
      description, init)
  }
}

object ETLChainRunner {
  def load(user: User, spec: ChainSpec): Task[Option[ETLChainSet]] = spec match {
    case ChainNameSpec(name, _) => ChainSetLoader.getRawChainSet(user, ChainSetName(name))
    case ChainIdSpec(id, _)     => ChainSetLoader.getChainSet(user, ChainSetId(id))
  }

  def run(user: User, chainSet: ETLChainSet, chainName: String, init: Observable[Document]): Observable[Document] =
    // A BuildError is turned into a failed stream that names both the set and the chain.
    ChainBuilder.buildChain(user, chainSet, chainName) match {
      case Right(flow) => flow(init)
      case Left(err)   => Observable.raiseError(new ChainRunnerException(s"Can't build ${chainSet.name}:$chainName: $err"))
    }
}
