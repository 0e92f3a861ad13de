/*
 * The ToLocal variant writing the timestamp's server-zone time of day.
 */
package ambience.etl.timestamp

import ambience.etl.timeops.TimeUtil

object ToLocalTime extends ToLocal("timestamp.ToLocalTime", t => TimeUtil.toBson(t.toLocalTime))
