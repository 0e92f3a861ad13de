/*
 * Supplies the output step for AbstractMinuteMinder: each document handed to outputDoc is logged
 * as one line of relaxed JSON on the "MinuteMinder" logger.
 */
package ambience.codex

import ambience.util.ONConverter.bsonToRelaxedJson
import com.alvator.arch.{AbstractMinuteMinder, LoggingHelper2, NamedLogger}
import com.alvator.arch.info.RunInfo
import org.mongodb.scala.Document

class CodexMinuteMinder(runInfo: RunInfo) extends AbstractMinuteMinder(runInfo) with LoggingHelper2 {
  val logger = new NamedLogger("MinuteMinder")

  override def outputDoc(doc: Document): Unit = {
    logger.info(bsonToRelaxedJson(doc).noSpaces)
  }
}
