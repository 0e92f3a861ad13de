/*
 * Models a result that carries either an ETL job definition or a report engine result.
 */
package ambience
package scheduler

import cats.implicits._

import Defns._

import com.alvator.codex.Projections._

import ambience.api.Jobs.JobDefinition
import ambience.api.ReportEngine

sealed trait TriggerResult {
  def optId: Option[String]
}

final case class ETLTriggerResult(jobDef: JobDefinition) extends TriggerResult {
  def optId: Option[String] = Some(jobDef.id)
}

final case class ReportTriggerResult(result: ReportEngine.Result) extends TriggerResult {
  /**
   * A report result exposes no id; only the ETL case takes one, from its job definition.
   */
  def optId: Option[String] = None
}
