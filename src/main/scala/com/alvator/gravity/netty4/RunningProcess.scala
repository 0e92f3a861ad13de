/*
 * Abstracts a stoppable running process, whose shutdown comes back as a Monix Task that does
 * nothing until run.
 */
package com.alvator.gravity.netty4

import monix.eval.Task

trait RunningProcess {
  def shutdownT(): Task[Unit]
}
