/*
 * Builds a Sorts step from a JSON object that maps field names to 1 (ascending) or -1
 * (descending).
 */
package ambience
package agg

import com.alvator.arch.LoggingHelper2

import com.alvator.codex._

import CodexAggregation.{Sort, Ascending, Descending, Sorts}

import io.circe.Json

object SortBuilder extends LoggingHelper2
{
    def buildSort(json: Json): Option[Sort] =
    {
        json.as[Map[String, Json]] match
        {
            case Right(contents) =>
                // Entries with any other value are dropped without error, so {"a":1,"b":0} yields
                // Sorts(List(Ascending("a"))).
                val sorts = contents.toList.flatMap {
                    case (key, json) => buildSortItem(key, json)
                }

                // If no entry survives, no sort step is produced.
                if (sorts.nonEmpty) Some(Sorts(sorts)) else None

            case Left(failure) => None
        }
    }


    def buildSortItem(name: String, json: Json): Option[Sort] =
        json.as[Int].toOption match
        {
            case Some(1)  => Some(Ascending(name))
            case Some(-1) => Some(Descending(name))
            case _        => None
        }
}
