package com.alvator.mongodb

import monix.execution.Scheduler

import scala.concurrent.ExecutionContext

/** What code that works on mongo Observables' Futures (headOption, toFuture) needs in scope. */
object RichObservable {
  implicit val executionContext: ExecutionContext = Scheduler.global
}
