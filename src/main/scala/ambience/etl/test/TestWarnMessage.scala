/*
 * Logs a warning for each record, with its text made by filling the step's message template from
 * that record through lookup.
 */
package ambience.etl.test

import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.Builder.Context
import ambience.etl.test.AbstractTestMessage.Info
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.param.Template
import monix.reactive.Observable

object TestWarnMessage extends AbstractTestMessage with LoggingHelper2 {

  override val stepType: ETLStepType = ETLStepType("test.WarnMessage")

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The template is built once per flow and reused for every record.
    val template = Template(info.message)
    from.mapEval(doc => cxt.logRecord(doc, LogMessage.Warn(template.substitute(lookup(doc)))))
  }
}
