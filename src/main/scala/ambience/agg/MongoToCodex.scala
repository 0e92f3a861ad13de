/*
 * Turns a single MongoDB-style aggregation stage, given as a JSON object, into a codex Step. The
 * key names the operator and its value is converted or handed to a builder. Any decoding failure,
 * empty object or unknown operator yields None.
 */
package ambience
package agg

import com.alvator.arch.LoggingHelper2

import com.alvator.codex._

import CodexAggregation.{Skip, Count, Limit, Match, Step}

import io.circe.Json

object MongoToCodex extends LoggingHelper2
{
    def apply(json: Json): Option[Step] =
    {
        for
        {
            map          <- json.as[Map[String, Json]].toOption
            // Only one entry is read; if the object has several keys, which one is taken depends
            // on the Map's iteration order.
            head         <- map.headOption
            (key, value)  = head
            result       <- key match
            {
                // The value must be a whole number that fits in a Long: 10 gives Skip(10), while
                // 2.5 gives None.
                case "$skip"      => value.asNumber.flatMap(_.toLong).map(Skip(_))
                case "$sort"      => SortBuilder.buildSort(value)
                case "$count"     => value.asString.map(Count(_))
                case "$group"     => GroupBuilder.buildGroup(value)
                case "$addFields" => AddFieldsBuilder(value)
                case "$limit"     => value.asNumber.flatMap(_.toLong).map(Limit(_))
                case "$match"     => MatchBuilder.buildFilter(value).map(Match(_))
                case other        => log.debug(s"Unknown aggregation key: $other");
                                     None
            }
        }
        yield result
    }
}
