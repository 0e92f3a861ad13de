/*
 * A scoped context that carries a nested job alongside its parent context and parameters.
 */
package com.alvator.v2.jobengine.job

import com.alvator.chore.JobContext
import com.alvator.chore.model.Job

class NestedJobContext(parent: JobContext, val job: Job, params: Map[String, String]) extends ScopedJobContext(parent, params) {
  def this(parent: JobContext, job: Job) = this(parent, job, Map.empty[String, String])
}
