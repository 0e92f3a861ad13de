/*
 * Loads the readable locations once from the elixir.data.url config section as canonical files, so
 * later path checks see absolute paths with . and .. resolved.
 */
package ambience.etl.src

import com.alvator.arch.{Elixir, SystemConfig}

import java.io.File
import scala.jdk.CollectionConverters.ListHasAsScala

object URLConfig:
  private val systemConfig = Elixir.get[SystemConfig]
  private val urlConfig = systemConfig.config.getConfig("elixir.data.url")

  val URLReadable: List[File] = urlConfig.getStringList("readable").asScala.map(s => File(s).getCanonicalFile).toList
