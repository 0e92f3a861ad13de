/*
 * Tags each passing record with a case-insensitive collation built from the JVM default language.
 */
package ambience.etl.mongodb

import java.util.Locale

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, Builder, BuildError, ETLRecord, ETLStep, ETLStepType}
import com.alvator.arch.LoggingHelper2
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDocument

object MongoDBIgnoreCase extends Builder with LoggingHelper2:
  val stepType: ETLStepType = ETLStepType("mongodb.IgnoreCase")

  /**
   * This is captured once when the object is initialized, so a later change to the default Locale
   * is not picked up.
   */
  val Language = Locale.getDefault.getLanguage

  val IgnoreCase = BsonDocument("locale" -> Language, "strength" -> 1)

  /**
   * Ignores the step settings and never fails.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(run(cxt))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.map(_.updated("collation" -> IgnoreCase))
end MongoDBIgnoreCase
