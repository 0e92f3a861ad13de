/*
 * Registers the S3 step builders as one ETL category and builds dropdown choices of configured
 * buckets. Readable and writable file roots are read from the elixir.data.file config when the
 * object initialises. Bucket choices come from SystemSettings records that are enabled buckets,
 * minus deleted ones.
 */
package ambience.etl.s3v2

// native
import java.io.File
// lib
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
// @elixir
import com.alvator.arch.{ Elixir, LoggingHelper2, SystemConfig }
import com.alvator.codex.{ CodexDB, CodexFilter }
// project
import ambience.etl.{ ETLNodeCategory, ETLRecord, ETLStepCategory, StepBuilderRegistry }
import ambience.panel.Panel

object S3Category extends ETLNodeCategory, LoggingHelper2:
  val systemConfig = Elixir.get[SystemConfig]

  private val fileConfig = systemConfig.config.getConfig("elixir.data.file")

  import scala.jdk.CollectionConverters.*
  /**
   * Paths are canonicalised so later comparisons see resolved absolute forms rather than relative
   * or dotted ones.
   */
  val FileReadable = fileConfig.getStringList("readable").asScala.map(new File(_).getCanonicalFile).toList
  val FileWritable = fileConfig.getStringList("writable").asScala.map(new File(_).getCanonicalFile).toList

  lazy val all: List[ambience.etl.serverui.PanelBuilder & LoggingHelper2] =
    List(
      S3GenerateExpiringURL,
      S3Delete,
      S3Get,
      S3List,
      S3Put
    )

  /**
   * The category lists each builder's step type in the order of all.
   */
  lazy val definition = ETLStepCategory( "Category.s3v2", all.map(_.stepType) )
  def register() =
    all.foreach(StepBuilderRegistry.register(_))
    StepBuilderRegistry.addI18N("etl-aws")

  final case class DocMsg(doc: ETLRecord, msg: com.alvator.arch.LogMessage)

  val True = BsonBoolean(true)

  lazy val BucketFilter =
    val isBucket  = CodexFilter.Eq("category", BsonString("S3Bucket"))
    val isEnabled = CodexFilter.Eq("enabled", True)
    CodexFilter.And(isBucket, isEnabled)

  // Choices for the enabled, non-deleted S3 buckets in the system settings
  def bucketChoicesT: Task[List[Panel.SelectChoice]] =
    for
      cltn    <- Elixir.get[CodexDB].getCodexCollection("SystemSettings")
      records <- cltn.findO(BucketFilter).toListL
      choices <- Task(records.filterNot(isDeleted).flatMap(buildChoice))
    yield choices

  /**
   * A record with no deleted flag counts as present; only an explicit true excludes it.
   */
  def isDeleted(doc: Document) = doc.get[BsonBoolean]("deleted").contains(True)

  /**
   * Records without a string name yield None and are dropped by the caller's flatMap; the name
   * serves as both label and JSON value.
   */
  def buildChoice(doc: Document) =
    doc.get[BsonString]("name").map { n => Panel.SelectChoice(n.getValue, Json.fromString(n.getValue)) }
