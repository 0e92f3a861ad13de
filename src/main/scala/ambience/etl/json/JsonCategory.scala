/*
 * Lists the JSON step builders and derives the category definition from their step types. Calling
 * register adds each builder to the shared step registry.
 */
package ambience.etl.json

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object JsonCategory extends ETLNodeCategory {
  lazy val all: List[Builder] = List(
    JsonArrayWriter, JsonReader, JsonRecord, JsonStringReader, JsonStringWriter, JWTDecoder,
    JWTEncoder, LineDelimitedJsonReader, LineDelimitedJsonWriter
  )

  lazy val definition =
    ETLStepCategory("Category.json", all.map(builder => builder.stepType))

  def register(): Unit = all.foreach(StepBuilderRegistry.register)
}
