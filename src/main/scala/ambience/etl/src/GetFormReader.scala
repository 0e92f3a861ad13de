/*
 * Defines a form-reading ETL step, typed src.GetFormReader, that sends its requests as HTTP GET.
 */
package ambience.etl.src

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.apache.http.client.methods.RequestBuilder

object GetFormReader extends AbstractFormReader with LoggingHelper2 {
  override val stepType: ETLStepType = ETLStepType("src.GetFormReader")
  override def createRequestBuilder(): RequestBuilder = {
    // Each call returns a new builder.
    RequestBuilder.get()
  }
}
