package ambience.etl.number.integerops

import ambience.etl.number.{AccumulateBase, RetainBase}

/** The running total of the field over the records so far (the integer values, as the Retain steps read them). */
object Accumulate extends AccumulateBase("number.integer.Accumulate", n => Option.when(n.isInt32)(RetainBase.decimal(n)), d => org.bson.BsonInt32(d.toIntExact))
