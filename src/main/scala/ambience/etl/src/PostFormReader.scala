/*
 * Defines the POST counterpart of GetFormReader, with step type src.PostFormReader and requests
 * sent as HTTP POST.
 */
package ambience.etl.src

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.apache.http.client.methods.RequestBuilder

object PostFormReader     extends AbstractFormReader with LoggingHelper2 {
  override val stepType: ETLStepType = ETLStepType("src.PostFormReader")
  override def createRequestBuilder(): RequestBuilder = {
    // Each call returns a new builder.
    RequestBuilder.post()
  }
}
