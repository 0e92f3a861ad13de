package ambience.api

import ambience.module.UserDB.User
import ambience.api.Workflow.{Event, WorkflowId}
import com.alvator.arch.JsonHolder
import com.alvator.codex.CodexFilter
import com.alvator.json.JsonLens
import com.alvator.json.JsonLens.root
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/**
  * The interface for the workflow engine.
  */
trait Workflow {

  /**
    * Apply an event to an existing workflow instance.
    *
    * @param user the user to apply
    * @param workflowId the id of the right workflow
    * @param id the instance of the workflow to update.
    * @param evt the event to apply.
    * @return a failure message or a success message.
    */
  def sendEvent(
    user: User,
    workflowId: WorkflowId,
    id: Workflow.WorkflowInstanceId,
    evt: Event
  ): Task[Either[Workflow.FailureResult, Workflow.SuccessResult]]

  /**
    * create a new instance of the specified workflow.
    *
    * @param user the user to apply
    * @param workflowId the workflow to use
    * @param json the initial data for this instance.
    * @return a failure message or a success message.
    */
  def sendCreate(
    user: User,
    workflowId: WorkflowId,
    json: Json = Json.obj()
  ): Task[Either[Workflow.FailureResult, Workflow.SuccessResult]]

  /**
    * Create a new instance of the workflow with an initial event applied.
    *
    * @param user the user to apply
    * @param workflowId the workflow to use
    * @param evt the initial event to apply to the new instance.
    * @return a failure message or a success message.
    */
  def sendCreate(
    user: User,
    workflowId: WorkflowId,
    evt: Event
  ): Task[Either[Workflow.FailureResult, Workflow.SuccessResult]]

  /**
    * Return an observable of all instances of a particular workflow.
    *
    * @param user the user to apply
    * @param workflowId the workflow to use
    * @param filters the codex filter to pick out the instances to return
    * @return the observable of documents (mongodb)
    */
  def loadAllInstances(
    user: User,
    workflowId: WorkflowId,
    filters: Option[CodexFilter]
  ): Observable[Document]

  /**
    * Return the instance of an id in a workflow.
    *
    * @param user the user to apply
    * @param workflowId the workflow to use
    * @param id the instance to return
    * @return a failure message or the complete state of the instance.
    */
  def loadInstanceById(
    user: User,
    workflowId: WorkflowId,
    id: Workflow.WorkflowInstanceId
  ): Task[Either[String, Workflow.StateHolder]]

  /**
  * Return a list of workflow names and ids available to the specified user
  *
  * @param user the user to apply
  * @return a list of tuples of workflow ids and names
  */
  def getWorkflowChoices(user: User): Task[List[(WorkflowId, Workflow.WorkflowName)]]
}

object Workflow {

  final case class WorkflowId(value: String) extends AnyVal

  final case class WorkflowName(value: String) extends AnyVal

  final case class WorkflowInstanceId(value: String) extends AnyVal

  final case class StateMachineId(value: String) extends AnyVal
  
  /**
   * An event built without json carries an empty JSON object, not null.
   */
  final case class Event(name: EventName, json: Json = Json.obj())

  object EventName {
    val wildCard: EventName = EventName("*")
  }

  final case class EventName(value: String) extends AnyVal

  object TimeUnit {
    sealed trait TimeUnitValue
    object Minutes extends TimeUnitValue
    object Hours extends TimeUnitValue
    object Days extends TimeUnitValue

    /**
     * Backticks make these match the singleton objects themselves rather than bind new variables.
     * Each string is accepted by toValue, so the two functions round-trip.
     */
    def toStringValue(tu: TimeUnitValue): String = tu match {
      case `Minutes` => "minutes"
      case `Hours` => "hours"
      case `Days` => "days"
    }

    // unknown values fall back to minutes
    def toValue(tu: String): TimeUnitValue = tu match {
      case "minutes" => Minutes
      case "hours" => Hours
      case "days" => Days
      case _ => Minutes
    }
  }

  final case class Time(value: Long) extends AnyVal

  final case class NodeName(value: String) extends AnyVal

  final case class NodeId(value: Int) extends AnyVal

  /**
   * time is a count in unit; for example Time(2) with Hours means two hours.
   */
  final case class DeferredEvent(name: EventName, time: Time, unit: TimeUnit.TimeUnitValue)

  final case class SuccessResult(workflowId: WorkflowId, id: WorkflowInstanceId, state: StateHolder)

  final case class FailureResult(msg: String) extends AnyVal

  final case class DeferredEventContext(user: User, workflowId: WorkflowId, id: WorkflowInstanceId, evt: DeferredEvent, wfiState: Json)

  object StateHolder {
    import io.circe.generic.auto._
    import monocle._

    /**
     * Field names must match the JSON keys exactly, because the circe generic auto derivation
     * decodes this class by field name.
     */
    final case class ConcurrentState(
      stateMachineId: String,
      name: String,
      nodeId: Int,
      nodeName: String
    )

    /**
     * Only a JSON string _id matches; an _id stored in any other JSON form reads as None.
     */
    val Id: Optional[Json, String] = root.`_id`.string

    val WorkflowId: Optional[Json, String] = root.workflowId.string

    val LastModified: Optional[Json, Long] = JsonLens.LastModified

    val ElxPrivate: Optional[Json, Json] = root.elxPrivate.json

    val ElxPublic: Optional[Json, Json] = root.elxPublic.json

    val ElxHistory: Optional[Json, Vector[Json]] = root.elxHistory.arr

    /**
     * The states array is decoded as a whole with derived decoders, so one malformed element makes
     * the result None rather than a shorter list.
     */
    val States: Optional[Json, List[ConcurrentState]] = root.states.as[List[ConcurrentState]]
  }

  final case class StateHolder(json: Json) extends JsonHolder {

    /**
     * Returns a new holder of the same type so lens-based edits keep StateHolder's accessors.
     */
    override def map(fn: Json => Json): StateHolder = StateHolder(fn(json))

    def id: Option[WorkflowInstanceId] = StateHolder.Id.getOption(json).map(WorkflowInstanceId.apply)

    def workflowId: Option[WorkflowId] = StateHolder.WorkflowId.getOption(json).map(WorkflowId.apply)

    def elxPrivate: Option[Json] = StateHolder.ElxPrivate.getOption(json)

    def elxPublic: Option[Json] = StateHolder.ElxPublic.getOption(json)

    /**
     * Entries whose toHistory is None are dropped silently, so the list can be shorter than the
     * stored array. None means only that elxHistory is missing or is not an array.
     */
    def elxHistory: Option[List[History]] = StateHolder.ElxHistory.getOption(json)
      .map(_.flatMap(HistoryHolder.apply(_).toHistory).toList)

    def states: Option[List[StateHolder.ConcurrentState]] = StateHolder.States.getOption(json)

    /**
     * mapObject leaves a non-object json unchanged, and removing an absent key is a no-op, so this
     * never fails.
     */
    def removeElxPrivate(): StateHolder = map(_.mapObject(_.remove("elxPrivate")))

    def removeElxPublic(): StateHolder = map(_.mapObject(_.remove("elxPublic")))

    def removeElxHistory(): StateHolder = map(_.mapObject(_.remove("elxHistory")))

    def removeStates(): StateHolder = map(_.mapObject(_.remove("states")))

    def lastModified: Option[Long] = StateHolder.LastModified.getOption(json)
  }

  final case class History(
    user: String,
    startState: List[StateHolder.ConcurrentState],
    transitionEvent: String,
    endState: List[StateHolder.ConcurrentState],
    ts: Long
  ) {
    /**
     * find returns the first match, so if two concurrent states share an id or name only the
     * earlier one is ever returned.
     */
    def getStartStateById(stateMachineId: String): Option[StateHolder.ConcurrentState] = this.startState.find(_.stateMachineId == stateMachineId)
    def getStartStateByName(name: String): Option[StateHolder.ConcurrentState] = this.startState.find(_.name == name)
    def getEndStateById(stateMachineId: String): Option[StateHolder.ConcurrentState] = this.endState.find(_.stateMachineId == stateMachineId)
    def getEndStateByName(name: String): Option[StateHolder.ConcurrentState] = this.endState.find(_.name == name)
  }

  object HistoryHolder {
    import io.circe.generic.auto._
    import monocle._

    val User: Optional[Json, String] = root.user.string

    val StartStateList: Optional[Json, List[StateHolder.ConcurrentState]] = root.startState.as[List[StateHolder.ConcurrentState]]

    val TransitionEvent: Optional[Json, String] = root.transitionEvent.string

    val EndStateList: Optional[Json, List[StateHolder.ConcurrentState]] = root.endState.as[List[StateHolder.ConcurrentState]]

    /**
     * ts is read only when stored as a JSON object and converted by DateTimeLongExtractor; a bare
     * number or string gives None, which makes toHistory fail for that entry.
     */
    val TS: Optional[Json, Long] = root.ts.obj.andThen(JsonLens.DateTimeLongExtractor)
  }

  /**
   * Wraps one entry of a workflow instance's elxHistory array.
   */
  final case class HistoryHolder(json: Json) extends JsonHolder {
    override def map(fn: Json => Json): HistoryHolder = HistoryHolder(fn(json))

    def user: Option[String] = HistoryHolder.User.getOption(json)

    def startStateList: Option[List[StateHolder.ConcurrentState]] = HistoryHolder.StartStateList.getOption(json)

    def transitionEvent: Option[String] = HistoryHolder.TransitionEvent.getOption(json)

    def endStateList: Option[List[StateHolder.ConcurrentState]] = HistoryHolder.EndStateList.getOption(json)

    def ts: Option[Long] = HistoryHolder.TS.getOption(json)

    /**
     * All five fields must be present and decodable; if any one is missing the whole entry yields
     * None rather than a partial History.
     */
    def toHistory: Option[History] = for {
      user <- user
      start <- startStateList
      transitionEvent <- transitionEvent
      end <- endStateList
      ts <- ts
    } yield History(user, start, transitionEvent, end, ts)
  }
}
