package ambience.etl.number.decimalops

import ambience.etl.number.{AccumulateBase, RetainBase}

/** The running total of the field over the records so far (the decimal values, as the Retain steps read them). */
object Accumulate extends AccumulateBase("number.decimal.Accumulate", n => Some(RetainBase.decimal(n)), d => org.bson.BsonDecimal128(org.bson.types.Decimal128(d.bigDecimal)))
