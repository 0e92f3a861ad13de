package com.alvator.data

/** com.alvator.mongodb.BsonUtils under the name the report data sources use. */
object BsonUtils extends com.alvator.mongodb.BsonUtilsOps
