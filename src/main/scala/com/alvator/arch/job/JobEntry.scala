/*
 * Each entry is an immutable case class under one sealed trait, so a match over all the kinds can
 * be checked for completeness. IJobLog reads the kinds and timestamps to work out status, counts
 * and elapsed time. JobLogStorage writes each entry under its case-class name, so renaming a class
 * changes what is stored.
 */
package com.alvator.arch.job

import com.alvator.arch.MimeType
import com.alvator.arch.util.ThrowableInfo

/** One entry of a job log, stamped with the time it was made (JobLogStorage keeps the stamp). */
sealed trait JobEntry extends Product {
  /**
   * A var set when the entry is built, so an entry rebuilt from storage gets a fresh clock reading
   * until its stored stamp is written back; private[job] keeps that write inside this package.
   */
  private[job] var stamp: Long = System.currentTimeMillis
  def timestamp: Long = stamp
}

final case class JobMimeType(value: MimeType) extends JobEntry
final case class JobPageCount(value: Long) extends JobEntry
final case class JobRecordCount(value: Long) extends JobEntry
final case class JobByteCount(value: Long) extends JobEntry
final case class JobResult(value: String) extends JobEntry
final case class JobResultUnzipped(value: String) extends JobEntry
final case class JobException(value: ThrowableInfo) extends JobEntry
final case class JobError(source: String, msg: String) extends JobEntry
final case class JobAuthentication(token: String, name: String) extends JobEntry
final case class JobDescription(text: String) extends JobEntry
final case class JobReference(jobName: String) extends JobEntry
final case class JobInfo(source: String, msg: String) extends JobEntry
final case class JobUnableToComplete(msg: String) extends JobEntry
final case class JobTimeout() extends JobEntry
final case class JobStarted() extends JobEntry
final case class JobEnded() extends JobEntry
