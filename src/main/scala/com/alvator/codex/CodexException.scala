package com.alvator.codex

/** A failed CodexDB operation (a unique index violation says "duplicate key error"). */
class CodexException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
