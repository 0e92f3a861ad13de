package ambience
package etl
package test

import com.alvator.arch.LogMessage.Info
import com.alvator.arch._
import com.alvator.arch.param.Template
import monix.reactive.Observable

object TestInfoMessage extends AbstractTestMessage with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("test.InfoMessage")

  // Logs an info message for each record, with the template filled from the record's fields
  def run(cxt: Builder.Context)(info: AbstractTestMessage.Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val template = Template(info.message)
    // mapEval waits for each logging task to finish before taking the next record, so log entries
    // keep the stream's order.
    from.mapEval { doc =>
      cxt.logRecord(doc, Info(template.substitute(lookup(doc))))
    }
  }
}
