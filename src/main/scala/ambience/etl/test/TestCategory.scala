/*
 * Collects the test step builders in one list, from which the category definition, built from each
 * builder's step type, and registry registration are both derived.
 */
package ambience.etl.test

import ambience.etl._

/** Test category. */
object TestCategory extends ETLNodeCategory {

  lazy val all = List[Builder](
    TestDebug,
    TestEmpty,
    TestErrorMessage,
    TestExpect,
    TestInfoMessage,
    TestJDBCMetadata,
    TestLog,
    TestSchema,
    TestSleep,
    TestSleepField,
    TestSuite,
    TestThrowRuntimeException,
    TestWarnMessage
  )

  /**
   * Step types keep the list's order.
   */
  lazy val definition: ETLStepCategory = ETLStepCategory("Category.test", all.map(_.stepType))

  /** Register all builders. */
  def register(): Unit = all.foreach(StepBuilderRegistry.register)
}
