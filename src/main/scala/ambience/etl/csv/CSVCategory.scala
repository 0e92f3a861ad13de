package ambience
package etl.csv

import etl._

import java.io.File
import scala.jdk.CollectionConverters._

import com.alvator.arch._

/**
  * Category for all CSV-related builders
  */
object CSVCategory extends ETLNodeCategory with LoggingHelper2 {

  /**
    * @return the list of all builders for the CSV services
    */
  lazy val all: List[Builder] =
    List(CSVDefinition, CSVFileWriter, CSVReader, CSVWriter)

  /**
    * @return the definition object for all builders in this category
    */
  lazy val definition: ETLStepCategory =
    // Step types follow the order of all.
    ETLStepCategory("Category.csv", all.map(_.stepType))

  // registers every builder of this category in the step registry
  override def register(): Unit ={
    all foreach { b => StepBuilderRegistry.register(b) }
  }

  val systemConfig = Elixir.get[SystemConfig]
  private val csvConfig = systemConfig.config.getConfig("elixir.data.csv")

  /** Parent directories from which files can be read using CSV nodes
    */
  val CSVReadable: List[File] =
    // Entries are made canonical once, when this object is first loaded, so later changes to
    // symlinks are not seen. An empty list refuses every read.
    csvConfig.getStringList("readable").asScala.map(new File(_).getCanonicalFile).toList

  /** Parent directories to which files can be written using CSV nodes
    */
  val CSVWritable: List[File] =
    // Resolved once at load, like CSVReadable; an empty list refuses every write.
    csvConfig.getStringList("writable").asScala.map(new File(_).getCanonicalFile).toList

  /** @param f a file object
    * @return true if f has one of readable directories as an ancestor
    *         false otherwise
    */
  def canRead(f: File): Boolean = {
    // exists on an empty list is false. Only refusals are logged, with the directories compared
    // against.
    val ret = CSVReadable exists f.isChildOf
    if (!ret) {
      log.info("canRead: " + f.getAbsolutePath)
      log.info("Does not match:\n" + (CSVReadable map {_.getAbsolutePath} mkString "\n"))
    }
    ret
  }

  /** @param f a file object
    * @return true if f has one of writable directories as an ancestor
    *         false otherwise
    */
  def canWrite(f: File): Boolean = {
    val ret = CSVWritable exists f.isChildOf
    if (!ret) {
      log.info("canWrite: " + f.getAbsolutePath)
      log.info("Does not match:\n" + (CSVWritable map {_.getAbsolutePath} mkString "\n"))
    }
    ret
  }

}
