package ambience.rmlengine

import ambience.api.Datasets
import com.alvator.arch.Elixir
import com.alvator.data2.{DataRecord, DataSchema}
import ambience.api.DSBridge
import scala.util.Try

/***
  * Chooses the DSBridge implementation to use
  */

object DSBridgeLogic {

  /***
    * Returns AmbienceDSBridge when a Datasets API is registered, else NoDSBridge
    */
  def getBridge: DSBridge = Try(Elixir.get[Datasets]).toOption match {
    // Any failure of the lookup counts as no Datasets API; the check reruns on every call.
    case Some(_) => AmbienceDSBridge
    case None => NoDSBridge
  }

  /***
    * A concrete implementation of DSBridge used when there exists no registered Datasets API
    */
  object NoDSBridge extends DSBridge {
    override def datasetNames: List[String] = Nil
    /**
     * All arguments are ignored, and no records are ever returned.
     */
    override def getRecords(dataset: String,
                            schema: DataSchema,
                            inParams: String): Iterator[DataRecord] = Iterator.empty
    override def schema(dataset: String): Option[DataSchema] = None
  }
}
