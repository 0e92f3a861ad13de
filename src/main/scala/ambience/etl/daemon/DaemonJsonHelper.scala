/*
 * Rewrites daemon JSON documents through top-level field lenses: prepareUpdate merges the editable
 * fields of an incoming document into a stored one, and prepareUpload resets an uploaded
 * document's runtime state under a given name.
 */
package ambience.etl.daemon

import com.alvator.json.JsonLens.root
import io.circe.Json
import io.circe.generic.auto._

//noinspection MutatorLikeMethodIsParameterless,TypeAnnotation
object DaemonJsonHelper {

  import Model._

  /**
   * Name targets _id, so the name given to prepareUpload becomes the document id.
   */
  val Name = root._id.string
  val Preferred = root.preferred.string
  val Actual = root.actual.string
  val Desc = root.description.string
  val Enabled = root.enabled.boolean
  val Autoplay = root.autoplay.boolean
  val Job = root.job.json
  val Status = root.status.string
  val History = root.history.arr

  /**
   * Reads and writes retryStrategy as a Model.RetryStrategy, using codecs derived by the
   * generic.auto import.
   */
  val RetryStrategyLens = root.retryStrategy.as[RetryStrategy]

  // Copies the editable fields of newJson onto oldJson; oldJson is returned unchanged if any of them is missing
  def prepareUpdate(newJson: Json, oldJson: Json): Json = {

    (for {
      name <- Name.getOption(newJson)
      pref <- Preferred.getOption(newJson)
      desc <- Desc.getOption(newJson)
      enabled <- Enabled.getOption(newJson)
      // Status, Actual, History, Autoplay and retryStrategy are never copied, so the stored
      // runtime state survives an edit.
      job <- Job.getOption(newJson)
    } yield {
      (
        Name.replace(name) ::
        Preferred.replace(pref) ::
        Desc.replace(desc) ::
        Enabled.replace(enabled) ::
        Job.replace(job) ::
        Nil
      ).foldLeft(oldJson)((json, fn) ⇒ fn(json))
    }
      ).getOrElse(oldJson)
  }

  def prepareUpload(json: Json, name: String): Json = {
    (
      Name.replace(name) ::
        Actual.replace("") ::
        History.replace(Vector.empty) ::
        Status.replace("Idle") ::
        Autoplay.replace(false) ::
        RetryStrategyLens.replace(RetryStrategy()) ::
        Nil
      ).foldLeft(json) { (j, f) ⇒
      f(j)
    }.mapObject { jObject ⇒
      jObject.remove("alive").remove("started")
    }
  }

}
