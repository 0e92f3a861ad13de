package com.alvator.arch

/** The time source, injected so that tests can set it. */
trait Clock {
  /** Epoch milliseconds. */
  def now: Long
}

object SystemClock extends Clock {
  def now: Long = System.currentTimeMillis
}
