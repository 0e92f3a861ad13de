package com.alvator.arch

/** The result of work that has ended and has nothing to return. */
case object Finished
type Finished = Finished.type
