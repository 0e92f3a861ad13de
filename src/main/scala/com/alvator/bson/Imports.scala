package com.alvator.bson

/** Imported by code that works on BSON records; it has no members of its own (the types come from mongo-scala). */
object Imports
