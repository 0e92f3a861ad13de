/*
 * Groups five S3 step builders into one category and registers them together with the category's
 * translated text. It also checks file paths against readable and writable root folders read once
 * from the "elixir.data.file" config. Both checks canonicalize the path and accept it when it
 * equals a root or lies under one.
 */
package ambience.etl.s3

import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import com.alvator.arch.{Elixir, enrichFile}
import com.alvator.arch.{LogMessage, LoggingHelper2, SystemConfig}

import java.io.File
import scala.jdk.CollectionConverters._

object S3Category extends ETLNodeCategory with LoggingHelper2 {

  val systemConfig: SystemConfig = Elixir.get[SystemConfig]

  private val fileConfig = systemConfig.config.getConfig("elixir.data.file")

  /**
   * Roots are canonicalized once when the object initializes, so later config changes are not
   * seen; an empty list makes canRead return false for every path.
   */
  val FileReadable: List[File] = {
    fileConfig
      .getStringList("readable")
      .asScala
      .map { s =>
        new File(s).getCanonicalFile
      }
      .toList
  }

  val FileWritable: List[File] = {
    fileConfig
      .getStringList("writable")
      .asScala
      .map { s =>
        new File(s).getCanonicalFile
      }
      .toList
  }

  final case class DocMsg(doc: ETLRecord, msg: LogMessage)

  lazy val all: List[PanelBuilder with LoggingHelper2] =
    List(S3DeleteField, S3GetField, S3ListField, S3PutField, S3PutFile)

  lazy val definition: ETLStepCategory = ETLStepCategory(
     "Category.s3",
      all.map(p => p.stepType),
    )
  def register(): Unit = {
    all.foreach(b => StepBuilderRegistry.register(b))
    // Register category specific text
    StepBuilderRegistry.addI18N("etl-aws")
  }

  def canRead(f: File): Boolean = {
    // Canonicalizing first turns "/data/../etc" into "/etc", so it cannot pass as a child of a
    // "/data" root.
    val test = f.getCanonicalFile
    val ret = FileReadable exists { base =>
      test == base || (test isChildOf base)
    }
    // A refusal logs the path and every allowed root.
    if (!ret) {
      log.info("canRead: " + f.getCanonicalPath)
      log.info("Does not match:\n" + FileReadable.map(_.getCanonicalPath).mkString("\n"))
    }
    ret
  }

  /**
   * Uses only the writable roots, so a path that is only readable fails here.
   */
  def canWrite(f: File): Boolean = {
    val test = f.getCanonicalFile
    val ret = FileWritable exists { base =>
      test == base || (test isChildOf base)
    }
    if (!ret) {
      log.info("canWrite: " + f.getCanonicalPath)
      log.info("Does not match:\n" + FileWritable.map(_.getCanonicalPath).mkString("\n"))
    }
    ret
  }

}
