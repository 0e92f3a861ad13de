package ambience.dsengine.etl

import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

/** The data-source steps: the records of a `.ds`, or of one store of a composite. */
object DataSourceCategory extends ETLNodeCategory {
  lazy val all = List(GenerateDataSource, InterceptDataStore)

  lazy val definition = ETLStepCategory("Category.datasource", all.map(_.stepType))

  def register(): Unit = all.foreach(StepBuilderRegistry.register)
}
