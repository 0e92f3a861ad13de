/*
 * The Min counterparts of Max and MaxField, using DateUtil.MinAdjuster.
 */
package ambience.etl.dateops

object Min extends Bound("dateops.Min", RecordStep.DateKind, DateUtil.MinAdjuster(_), "2000-01-01")
object MinField extends FieldsBound("dateops.MinField", RecordStep.DateKind, DateUtil.MinAdjuster(_))
