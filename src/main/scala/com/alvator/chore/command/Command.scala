/*
 * Turns maintenance commands into pretty-printed JSON and back, tagging each object with its short
 * class name so the abstract trait can be rebuilt. toJson and build share the implicit formats
 * defined below, so a command round-trips only if its class appears in that hint list. build
 * returns None instead of throwing, leaving callers to skip bad or blank input.
 */
package com.alvator.chore.command

import org.json4s.Extraction
import org.json4s.ShortTypeHints
import org.json4s.jvalue2extractable
import org.json4s.native.JsonMethods._
import org.json4s.native.JsonParser
import org.json4s.native.Printer
import org.json4s.native.Serialization

import com.alvator.arch.LoggingHelper

trait CommandImplementation {
  def id: String
}

object CommandImplementation extends LoggingHelper {
  /**
   * ShortTypeHints writes each listed class's simple name into the JSON. Extracting the trait
   * depends on that hint, so a class missing from this list cannot be rebuilt.
   */
  implicit val formats: org.json4s.Formats =
    Serialization.formats(
      ShortTypeHints(
        List(
          classOf[CleanTempCommand],
          classOf[CleanLogsCommand],
          classOf[CleanRecycleBinsCommand],
          classOf[CleanVersionsByTimeCommand],
          classOf[CleanVersionsByCountCommand],
          classOf[CleanSessionCommand],
          classOf[CompactStoreCommand],
          classOf[DisableNoAccessCommand],
          classOf[SetGroupAccessCommand],
          classOf[FullBackupCommand],
          classOf[IncrementalBackupCommand])))

  def build(json: String): Option[CommandImplementation] =
    // Blank or whitespace-only input gives None without logging anything.
    if (json.trim.isEmpty) None
    else
      try {
        Some(JsonParser.parse(json).extract[CommandImplementation])
      } catch {
        // Malformed JSON, a missing or unknown hint, or wrong field types all end here: the raw
        // text is logged, then None is returned.
        case ex: Exception => { error("Error parsing " + json, ex); None }
      }

  def toJson(cmd: CommandImplementation): String = {
    val json = Extraction.decompose(cmd)
    val doc = render(json)
    Printer.pretty(doc)
  }
}

case class CleanTempCommand() extends CommandImplementation {
  def id = "clean-temp"
}

case class CleanLogsCommand() extends CommandImplementation {
  def id = "clean-logs"
}

case class CleanRecycleBinsCommand() extends CommandImplementation {
  def id = "clean-recycle-bins"
}

/**
 * Shares the id "clean-versions" with the count variant, so only the class hint tells them apart
 * in JSON.
 */
case class CleanVersionsByTimeCommand(path: String, elapsedMillis: Long) extends CommandImplementation {
  def id = "clean-versions"
}

case class CleanVersionsByCountCommand(path: String, count: Int) extends CommandImplementation {
  def id = "clean-versions"
}

case class CleanSessionCommand() extends CommandImplementation {
  def id = "clean-session"
}

case class CompactStoreCommand(store: String) extends CommandImplementation {
  def id = "compact-store"
}

case class DisableNoAccessCommand() extends CommandImplementation {
  def id = "disable-no-access"
}

case class SetGroupAccessCommand(group: String, enabled: Boolean) extends CommandImplementation {
  def id = "set-group-access"
}

case class FullBackupCommand(fs: String) extends CommandImplementation {
  def id = "full-backup-filesystem"
}

case class IncrementalBackupCommand(fs: String, url: String, backwardsMs: Long) extends CommandImplementation {
  def id = "incremental-backup-filesystem"
}
