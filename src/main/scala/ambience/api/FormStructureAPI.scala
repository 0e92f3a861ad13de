/*
 * Gives all form properties as a map of JSON values keyed by string.
 */
package ambience
package api

import io.circe.Json

trait FormStructureAPI {
  def allProperties: Map[String, Json]
}
