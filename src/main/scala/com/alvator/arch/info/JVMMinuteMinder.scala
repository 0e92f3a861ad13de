package com.alvator.arch.info

import java.lang.management.ManagementFactory

import com.alvator.arch.{LoggingHelper2, MinuteMinder}

/** Called once a minute: counts the tick on the MinuteMinder (which closes the minute past) and logs JVM memory and threads. */
class JVMMinuteMinder(minuteMinder: MinuteMinder) extends LoggingHelper2 {
  def tick(): Unit = {
    minuteMinder.bump("JVMTick")
    val rt = Runtime.getRuntime
    val mb = 1024 * 1024
    log.info(s"JVM heap used=${(rt.totalMemory - rt.freeMemory) / mb}MB total=${rt.totalMemory / mb}MB " +
      s"max=${rt.maxMemory / mb}MB threads=${ManagementFactory.getThreadMXBean.getThreadCount}")
  }
}
