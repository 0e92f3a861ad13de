/*
 * Lists every zone ID the JVM knows, sorted alphabetically, as select choices whose label and JSON
 * value are both the ID.
 */
package ambience.etl.timestamp

import ambience.panel.Panel.SelectChoice
import io.circe.Json

import java.time.ZoneId
import scala.jdk.CollectionConverters._

object ZoneSupport {
  val ZoneChoices: List[SelectChoice] =
    ZoneId.getAvailableZoneIds.asScala.toList.sorted.map(name =>
      SelectChoice(name, Json.fromString(name))
    )
}
