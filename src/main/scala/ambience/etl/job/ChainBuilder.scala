package ambience.etl
package job

import ambience.module.UserDB.User
import cats.implicits._

import scala.util.{Failure, Success, Try}

/** Builds a chain's flow: each enabled step through its type's builder, the flows joined in order. */
object ChainBuilder {

  /** The "folder" of a chain name ("tests/Sum" is in "tests/"), if it has one. */
  def prefix(chainName: String): Option[String] = {
    val i = chainName.lastIndexOf('/')
    if (i > 0) Some(chainName.take(i + 1)) else None
  }

  /** The flow of the steps (of the first stepCount of them if given); the first step that fails to build decides. */
  def build(cxt: Builder.Context, steps: List[ETLStep], stepCount: Option[Int]): Either[BuildError, BsonFlow] =
    stepCount.fold(steps)(steps.take).filterNot(_.disabled).traverse(buildStep(cxt, _))
      .map(flows => flows.foldLeft[BsonFlow](identity)(_ andThen _))

  def buildStep(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    StepBuilderRegistry.getBuilder(step.stepType) match {
      case None => Left(BuildError(s"Unknown step type ${step.stepType.id}", Some(step)))
      case Some(builder) =>
        Try(builder.build(cxt, step)) match {
          case Success(result) => result
          case Failure(ex)     => Left(BuildError(s"Can't build ${step.stepType.id}: $ex", Some(step)))
        }
    }

  /** The flow of a chain of the set, run as the user, its messages going to etlLog. */
  def buildChain(user: User, chainSet: ETLChainSet, chainName: String, stepCount: Option[Int] = None,
                 etlLog: Builder.ETLLog = Builder.ServerLog): Either[BuildError, BsonFlow] = {
    val cxt = new Builder.Context(user, Builder.Credentials(user), chainSet, Builder.Position(chainSet._id, chainName), etlLog)
    cxt.buildChain(chainName, stepCount)
  }
}
