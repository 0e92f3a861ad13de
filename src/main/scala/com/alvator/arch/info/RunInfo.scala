package com.alvator.arch.info

/** This run of the program: its number, counted up at each start. */
trait RunInfo {
  def runId: Int
}
