/*
 * Groups the binary steps into one category: definition lists their step types under the category
 * key, and register adds every builder to StepBuilderRegistry.
 */
package ambience.etl.binary

import ambience.etl.{ Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry }

object BinaryCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(
    Base64ToBytes,
    BytesLength,
    BytesToBase64,
    BytesToString,
    BytesToStringField,
    ChecksumSHA256,
    DecryptBytes,
    EncryptBytes,
    SimpleDecryptBytes,
    SimpleEncryptBytes,
    UnzipBytes,
    ZipBytes)

  lazy val definition = ETLStepCategory("Category.binary", all.map(builder ⇒ builder.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

}
