/*
 * Turns a JSON object of index settings into a MongoDB IndexOptions, and its nested collation
 * object into a Collation. Each setting is read through an optional lens, so a key that is absent
 * or holds the wrong JSON type is skipped and the driver default stays. Nested objects are passed
 * on as compact JSON text wrapped in ETLRecord.
 */
package ambience.etl.mongodb

import ambience.etl.ETLRecord
import com.alvator.json.JsonLens
import com.mongodb.client.model.Collation.Builder
import io.circe.Json
import org.mongodb.scala.model.{
  Collation,
  IndexOptions,
  CollationAlternate,
  CollationCaseFirst,
  CollationMaxVariable,
  CollationStrength
}

import java.util.concurrent.TimeUnit

object MongoDBIndexOptions {

  def apply(json: Json): IndexOptions = {

    import JsonLens._
    // A fresh mutable options object per call; each setter below fills it in place, so the order
    // of the reads has no effect.
    val opts = new IndexOptions

    root.background.boolean      .getOption(json).foreach(opts.background)
    root.unique    .boolean      .getOption(json).foreach(opts.unique(_))
    root.name      .string       .getOption(json).foreach(opts.name)
    root.sparse    .boolean      .getOption(json).foreach(opts.sparse(_))
    // The value is a whole number of seconds, so 3600 gives an expiry of one hour.
    root.expireAfterSeconds.long .getOption(json).foreach(s => opts.expireAfter(s, TimeUnit.SECONDS))
    root.version   .int          .getOption(json).foreach(opts.version(_))

    // Only a JSON object is accepted here; an array or string under this key is ignored.
    root.weights.obj.getOption(json).foreach { ws =>
      opts.weights(ETLRecord(Json.fromJsonObject(ws).noSpaces))
    }

    root.defaultLanguage.string.getOption(json).foreach(opts.defaultLanguage(_))
    root.languageOverride.string.getOption(json).foreach(opts.languageOverride(_))
    root.textVersion.int.getOption(json).foreach(opts.textVersion(_))

    root.bits.int     .getOption(json).foreach(opts.bits(_))
    root.min .double  .getOption(json).foreach(opts.min(_))
    root.max .double  .getOption(json).foreach(opts.max(_))

    root.storageEngine.obj.getOption(json).foreach { ws =>
      opts.storageEngine(ETLRecord(Json.fromJsonObject(ws).noSpaces))
    }

    root.partialFilterExpression.obj.getOption(json).foreach { ws =>
      opts.partialFilterExpression(ETLRecord(Json.fromJsonObject(ws).noSpaces))
    }

    // The nested object goes through CollationOptions below, which applies the same skip-if-absent
    // rule.
    root.collation.obj.getOption(json).foreach { ws =>
      opts.collation(CollationOptions(Json.fromJsonObject(ws)))
    }

    opts
  }

  object CollationOptions {

    def apply(json: Json): Collation = {
      import JsonLens._
      val col: Builder = Collation.builder()

      root.locale          .string .getOption(json).foreach(col.locale)
      root.caseLevel       .boolean.getOption(json).foreach(col.caseLevel(_))
      // A string that is not a known case-first name makes fromString fail, and toOption drops it,
      // so no error is raised.
      root.caseFirst       .string .getOption(json).
        foreach(c => CollationCaseFirst.fromString(c).toOption.foreach(col.collationCaseFirst))
      root.strength        .int    .getOption(json).
        foreach(c => CollationStrength.fromInt(c).toOption.foreach(col.collationStrength))
      root.numericOrdering .boolean.getOption(json).foreach(col.numericOrdering(_))
      root.alternate       .string .getOption(json).
        foreach(c => CollationAlternate.fromString(c).toOption.foreach(col.collationAlternate))
      root.maxVariable     .string .getOption(json).
        foreach(c => CollationMaxVariable.fromString(c).toOption.foreach(col.collationMaxVariable))
      root.backwards       .boolean.getOption(json).foreach(col.backwards(_))

      // Unset builder fields stay unset in the built Collation.
      col.build()
    }
  }
}
