package ambience
package etl.xlsx

import etl._

import com.alvator.arch._

import java.io.File

import scala.jdk.CollectionConverters._

/**
 * Xlsx category of steps
 */
object XlsxCategory extends ETLNodeCategory with LoggingHelper2 {

  // Runs once when this object is first touched, so POI limits are set before any step reads a
  // workbook. Failures are only logged and never abort initialisation.
  setupPOI()

  private val systemConfig = Elixir.get[SystemConfig]
  private val xlsxConfig   = systemConfig.config.getConfig("elixir.data.xlsx")
  private val fileConfig   = systemConfig.config.getConfig("elixir.data.file")

  /**
   * List of readable locations
   */
  val XLSXReadable: List[File] =
    xlsxConfig.getStringList("readable").asScala.map {
      new File(_).getCanonicalFile
    }.toList

  /**
   * List of writable locations
   */
  val XLSXWritable: List[File] = {
    val xlsxWritable = xlsxConfig.getStringList("writable").asScala
    // Locations writable for plain file steps are writable for xlsx steps too.
    val fileWritable = fileConfig.getStringList("writable").asScala
    val paths = (xlsxWritable ++ fileWritable).distinct
    paths.map {
      new File(_).getCanonicalFile
    }.toList.distinct
  }

  /**
   * collection of builders
   */
  lazy val all: List[Builder] = List(
    XlsxColumnReader,
    XlsxDefinition,
    XlsxFileWriter,
    XlsxHideColumns,
    XlsxMerge,
    XlsxProtectBytes,
    XlsxProtectBytesField,
    XlsxRawReader,
    XlsxReader,
    XlsxRetainColumns,
    XlsxRichReader,
    XlsxShowColumns,
    XlsxUnprotectBytes,
    XlsxUpdater,
    XlsxWriter,
  )

  /**
   * definition of the category
   */
  lazy val definition: ETLStepCategory = {
    ETLStepCategory("Category.xlsx", all.map(builder => builder.stepType))
  }

  /**
   * setup poi security settings for reading zip files and byte arrays
   */
  def setupPOI(): Unit = {
    try {
      val ratio = Elixir.get[com.typesafe.config.Config].getDouble("elixir.poi.zip-secure-file.min-inflate-ratio")
      log.info(s"POI ZipSecureFile.setMinInflateRatio($ratio)")
      org.apache.poi.openxml4j.util.ZipSecureFile.setMinInflateRatio(ratio)
    }
    catch {
      // A missing or mistyped config key lands here and leaves POI's default ratio.
      case ex: Throwable =>
        log.error(s"POI ZipSecureFile.setMinInflateRatio failed: $ex")
    }

    try {
      val max = Elixir.get[com.typesafe.config.Config].getInt("elixir.poi.io-utils.max-byte-array")
      // Any negative value leaves POI's own byte-array limit in place.
      if max > -1 then
        org.apache.poi.util.IOUtils.setByteArrayMaxOverride(max)
    }
    catch {
      case ex: Throwable =>
        log.error(s"POI IOUtils setByteArrayMaxOverride failed: $ex")
    }
  }

  /**
   * called to register the category
   */
  def register(): Unit =
    all.foreach { builder =>
      StepBuilderRegistry.register(builder)
    }

  /**
   * can we read the file?
   * @param f test file
   * @return true if can read
   */
  def canRead(f: File): Boolean = {
    val test = f.getCanonicalFile
    // Both sides are canonical, so ".." segments and symlinks resolve before matching. A file
    // passes if it is a listed root or lies anywhere under one.
    val ret = XLSXReadable.exists(file => (test == file) || test.isChildOf(file))
    if !ret then
      log.info(s"canRead: ${f.getCanonicalPath}")
      log.info("Does not match:\n" + XLSXReadable.map(_.getCanonicalPath).mkString("\n"))
    ret
  }

  /**
   * can we write the file?
   *
   * @param f test file
   * @return true if can write
   */
  def canWrite(f: File): Boolean = {
    val test = f.getCanonicalFile
    val ret = XLSXWritable.exists(file => (test == file) || test.isChildOf(file))
    if !ret then
      log.info(s"canWrite: ${f.getCanonicalPath}")
      log.info("Does not match:\n" + XLSXWritable.map(_.getCanonicalPath).mkString("\n"))
    ret
  }
}
