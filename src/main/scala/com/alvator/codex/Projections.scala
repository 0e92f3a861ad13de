package com.alvator.codex

/** CodexFindOptions' projection builders under a shorter import. */
object Projections {
  export CodexFindOptions.{Discard, Retain, projections}
}
