package ambience.etl.number.longops

import ambience.etl.number.{AccumulateBase, RetainBase}

/** The running total of the field over the records so far (the long values, as the Retain steps read them). */
object Accumulate extends AccumulateBase("number.long.Accumulate", n => Option.when(n.isInt32 || n.isInt64)(RetainBase.decimal(n)), d => org.bson.BsonInt64(d.toLongExact))
