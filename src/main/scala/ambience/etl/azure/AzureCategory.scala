/*
 * Collects the four Azure step builders into one ETL step category and registers them, along with
 * the "etl-azure" translations, in the step builder registry. It also builds select choices from
 * Azure blob container settings. To do that, bucketChoicesT reads the SystemSettings collection
 * through AzureFilter and passes each matching record to buildChoice.
 */
package ambience.etl.azure

import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.etl.{ETLNodeCategory, ETLStepCategory}
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel.SelectChoice
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexDB, CodexFilter}
import ambience.etl.{ETLRecord, StepBuilderRegistry}

object AzureCategory extends ETLNodeCategory with LoggingHelper2 {
  final case class DocMsg(doc: ETLRecord, msg: LogMessage)

  val True: BsonBoolean = BsonBoolean(true)

  lazy val all: List[PanelBuilder with LoggingHelper2] =
    List(AzureDelete, AzureGet, AzureList, AzurePut)

  /**
   * Step types are listed in the same order as all.
   */
  lazy val definition: ETLStepCategory = ETLStepCategory(
    "Category.azure",
    all map { eo => eo.stepType }
  )

  // Enabled, non-deleted Azure blob container settings
  lazy val AzureFilter: CodexFilter.And = {
    import com.alvator.codex.CodexFilter.Eq
    import com.alvator.codex.CodexFilter.Ne

    val isAzure    = Eq("category", BsonString("AzureBlobContainer"))
    val isEnabled  = Eq("enabled", True)
    val notDeleted = Ne("deleted", True)
    // A record must meet all three conditions to match.
    CodexFilter.And(isAzure, isEnabled, notDeleted)
  }

  def register(): Unit = {
    all foreach { StepBuilderRegistry.register }
    StepBuilderRegistry.addI18N("etl-azure")
  }

  def bucketChoicesT: Task[List[SelectChoice]] =
    for {
      cltn    <- Elixir.get[CodexDB].getCodexCollection("SystemSettings")
      records <- cltn.findO(AzureFilter).toListL
      choices <- Task {
                   // flatMap drops any record for which buildChoice returns None, such as one with
                   // no name field.
                   records flatMap { buildChoice }
                 }
    } yield choices

  def buildChoice(doc: Document): Option[SelectChoice] =
    for {
      n <- doc.get[BsonString]("name")
    } yield SelectChoice(n.getValue, Json.fromString(n.getValue))
}
