package com.alvator.mongodb

/** Dotted-path access to documents: com.alvator.bson.BsonETL under this package's name. */
object BsonETL extends com.alvator.bson.BsonETLOps
