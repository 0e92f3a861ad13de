package com.alvator.codex

/** Imported by code that builds codex filters; it has no members of its own: values are given as BSON. */
object Implicits
