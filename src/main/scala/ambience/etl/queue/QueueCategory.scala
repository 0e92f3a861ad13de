package ambience.etl.queue

import ambience.etl._
import ambience.queue.SystemQueueManager
import com.alvator.arch.Elixir

/** The steps that put jobs on the system job queue and fetch their status and results. */
object QueueCategory extends ETLNodeCategory {
  lazy val systemQueueManager: SystemQueueManager = Elixir.get[SystemQueueManager]

  lazy val all: List[Builder] =
    List(AddToQueue, DocXQueueDefinition, ETLQueueDefinition, GetResult, GetStatus, RMLQueueDefinition)

  lazy val definition: ETLStepCategory = ETLStepCategory("Category.queue", all.map(_.stepType))

  def register(): Unit = all.foreach(StepBuilderRegistry.register)
}
