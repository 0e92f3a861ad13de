package ambience
package etl
package test

import com.alvator.arch.LogMessage.Error
import com.alvator.arch._
import com.alvator.arch.param.Template
import monix.reactive.Observable

object TestErrorMessage extends AbstractTestMessage with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("test.ErrorMessage")

  // Logs an error for each record, with the template filled from the record's fields
  def run(cxt: Builder.Context)(info: AbstractTestMessage.Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Parsed once per run, so every record reuses the same template instead of parsing the message
    // text again.
    val template = Template(info.message)
    from.mapEval { doc =>
      cxt.logRecord(doc, Error(template.substitute(lookup(doc))))
    }
  }
}
