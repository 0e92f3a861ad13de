package ambience.etl.json

import ambience.etl._
import com.alvator.arch.MimeTypes
import monix.reactive.Observable

/**
  * This ETLStep converts the top level ETLRecord into a Json string, which is
  * placed in the 'bytes' property as UTF-8 bytes.  The 'mimeType' will be set
  * to MimeTypes.JSON.  No configuration is needed.
  * {{{
  * ETLStep("json.LineDelimitedJsonWriter")
  * }}}
  */

object LineDelimitedJsonWriter extends Builder {

  val stepType = ETLStepType("json.LineDelimitedJsonWriter")

  def build(cxt: Builder.Context, step: ETLStep) = Right { obs =>
    obs.map(toBytes)
  }

  /**
   * The trailing newline ends each document, so concatenated outputs stay valid Json Lines; all
   * other incoming properties are dropped.
   */
  def toBytes(doc: ETLRecord) = ETLRecord(
    "bytes"     -> (doc.toJson() + "\n").getBytes("UTF-8"),
    "mimeType"  -> MimeTypes.JSON.value
  )
}
