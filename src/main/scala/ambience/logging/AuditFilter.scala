/*
 * Logback filters that split events on the logger named exactly "Audit": AuditFilter passes only
 * its events, NotAuditFilter denies them and passes the rest.
 */
package ambience
package logging

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.filter.Filter
import ch.qos.logback.core.spi.FilterReply

class AuditFilter extends Filter[ILoggingEvent] {
  def decide(event: ILoggingEvent): FilterReply = {
    if ("Audit" == event.getLoggerName) {
      FilterReply.NEUTRAL
    } else {
      FilterReply.DENY
    }
  }
}

class NotAuditFilter extends Filter[ILoggingEvent] {
  def decide(event: ILoggingEvent): FilterReply = {
    // The comparison is exact, so a child logger such as "Audit.x" counts as not Audit.
    if ("Audit" == event.getLoggerName) {
      FilterReply.DENY
    } else {
      FilterReply.NEUTRAL
    }
  }
}
