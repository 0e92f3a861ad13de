package ambience.etl.number.floatops

import ambience.etl.number.{AccumulateBase, RetainBase}

/** The running total of the field over the records so far (the float values, as the Retain steps read them). */
object Accumulate extends AccumulateBase("number.float.Accumulate", n => Option.unless(n.isDecimal128)(RetainBase.decimal(n)), d => org.bson.BsonDouble(d.toDouble))
