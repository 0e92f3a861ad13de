/*
 * Lists the seven sequence step builders, registers each with StepBuilderRegistry, and exposes
 * them as one category made of their step types.
 */
package ambience.etl
package sequence

// $COVERAGE-OFF$
object SequenceCategory extends ETLNodeCategory {
  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

  /**
   * The order of this list sets the order of the step types in definition.
   */
  lazy val all: List[Builder] =
    List(
      InsertAfterGroup,
      InsertBeforeGroup,
      SequenceFromField,
      SequencePerGroup,
      SequencePerRecord,
      SequencePerRecordPerGroup,
      SequenceRoundRobin
    )

  lazy val definition =
    ETLStepCategory("Category.sequence", all.map(_.stepType))
}
// $COVERAGE-ON$
