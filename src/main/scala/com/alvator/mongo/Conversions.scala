package com.alvator.mongo

/** Imported beside Imports by code that works on BSON values; it has no members of its own. */
object Conversions
