/*
 * Time-kind Max and MaxField steps over TimeUtil.MaxAdjuster; Max is also given "12:00:00".
 */
package ambience.etl.timeops

import ambience.etl.dateops.{Bound, FieldsBound, RecordStep}

object Max extends Bound("timeops.Max", RecordStep.TimeKind, TimeUtil.MaxAdjuster(_), "12:00:00")
object MaxField extends FieldsBound("timeops.MaxField", RecordStep.TimeKind, TimeUtil.MaxAdjuster(_))
