package ambience.bson

/** Dotted-path get/put/remove/deepMerge on records: com.alvator.bson.BsonETL under the name the ETL steps use. */
object BsonETL extends com.alvator.bson.BsonETLOps
