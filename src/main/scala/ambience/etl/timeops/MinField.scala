/*
 * Time-kind Min and MinField steps over TimeUtil.MinAdjuster; Min is also given "12:00:00".
 */
package ambience.etl.timeops

import ambience.etl.dateops.{Bound, FieldsBound, RecordStep}

object Min extends Bound("timeops.Min", RecordStep.TimeKind, TimeUtil.MinAdjuster(_), "12:00:00")
object MinField extends FieldsBound("timeops.MinField", RecordStep.TimeKind, TimeUtil.MinAdjuster(_))
