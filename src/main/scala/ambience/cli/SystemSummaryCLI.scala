/*
 * Implements the system-summary command. main loads the application config and registers it with
 * Elixir, along with a CustomSysConfig built from it. It then calls build, and circe's automatic
 * derivation prints the resulting JsonSummary as two-space-indented JSON. build reads Config back
 * from Elixir, so the registration must happen before build runs. The summary holds the configured
 * version and release, the current UTC time, the default locale and time zone, JVM properties and
 * garbage collector names.
 */
package ambience.cli

import java.lang.System.getProperty
import java.lang.management.ManagementFactory.getGarbageCollectorMXBeans
import java.time.format.{DateTimeFormatter, TextStyle}
import java.time.{ZoneId, ZonedDateTime, ZoneOffset}
import java.util.Locale

import scala.jdk.CollectionConverters._
import scala.util.Try

import com.typesafe.config.Config
import io.circe.generic.auto._
import io.circe.syntax._

import com.alvator.arch.{CustomSysConfig, Elixir, LoggingHelper2, SystemConfig}

import ambience.module.ConfigLoader

object SystemSummaryCLI extends CommandProcessor with LoggingHelper2 {
  val name: String = "system-summary"
  val help: String = "Outputs system summary information (if system-information module is installed)"
  val usage: String = "system-summary (no parameters are supported)"

  def main(params: Seq[String]): Int = {
    val config: Config = ConfigLoader.config
    Elixir.registerInstance[Config](config)
    Elixir.registerInstance[SystemConfig](new CustomSysConfig(config))

    val summary = build()
    println(summary.asJson.spaces2)
    // Parameters are ignored and the exit code is always 0; an exception from build propagates
    // instead of becoming a code.
    0
  }

  final case class JsonSummary(now: String, version: String, release: String,
                               locale: String, timeZone: String, javaSettings: JavaSettings)
  final case class JavaSettings(items: List[JavaSetting]) {
    /**
     * With duplicate names, toMap keeps the value of the last item.
     */
    def asMap: Map[String, String] = items.map(item => (item.name, item.value)).toMap
  }
  final case class JavaSetting(name: String, value: String) { override def toString: String = s"$name=$value" }

  def build(): JsonSummary = {
    val config = Elixir.get[Config]
    // Any failure reading the key, such as a missing path or a non-string value, yields Unknown
    // instead of aborting the summary.
    val version = Try(trunc(config.getString("ambience.ElxVersion"))).toOption.getOrElse("Unknown")
    val release = Try(trunc(config.getString("ambience.ElxRelease"))).toOption.getOrElse("Unknown")

    val javaSettings = buildJavaSettings()

    val locale = Locale.getDefault.toLanguageTag
    val timeZone = ZoneId.systemDefault.getDisplayName(TextStyle.FULL, Locale.getDefault)

    JsonSummary(now, version, release, locale, timeZone, javaSettings)
  }

  //-------------------------------------------------------------------------------------------------------------------
  // Helpers
  //-------------------------------------------------------------------------------------------------------------------

  /** Current UTC date and time formatted to seconds. */
  def now: String = {
    val full = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT)
    // Keeps the date and compacts the time, so yyyy-MM-ddTHH:mm:ssZ becomes yyyy-MM-dd-HHmmss,
    // dropping the separators and zone letter.
    full.substring(0, 10) + "-" + full.substring(11, 19).replace(":", "")
  }

  /**
   * Truncates the second decimal part and separates date and time with a space.
   *
   * @param s date/time value
   * @return same value truncated to seconds
   */
  def trunc(s: String): String = if (s.length > 19) s"${s.substring(0, 10)} ${s.substring(11, 19)}Z" else s

  def buildJavaSettings(): JavaSettings = {
    val items = List(
      "user.name", "user.home", "user.dir", "java.version", "java.vendor", "java.home", "java.io.tmpdir", "os.name",
      "os.arch", "os.version"
    )
    val core = items.map(item => JavaSetting(item, getProperty(item)))

    val gc = buildGCSettings()
    // The collector entry is appended after the ten properties, so it is always last.
    JavaSettings(core ::: List(gc))
  }

  def buildGCSettings(): JavaSetting = {
    val gcMxBeans = getGarbageCollectorMXBeans.asScala
    // Names are joined with commas; with no collector beans the value is an empty string.
    JavaSetting("garbage collection", gcMxBeans.map(_.getName).mkString(", "))
  }
}
