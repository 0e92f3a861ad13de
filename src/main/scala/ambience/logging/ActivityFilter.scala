/*
 * Logback filters that split events by exact logger name: ActivityFilter lets only "Activity"
 * events through and NotActivityFilter drops exactly those.
 */
package ambience
package logging

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.filter.Filter
import ch.qos.logback.core.spi.FilterReply

class ActivityFilter extends Filter[ILoggingEvent] {
  def decide(event: ILoggingEvent): FilterReply = {
    if ("Activity" == event.getLoggerName) {
      // NEUTRAL hands the event on to later filters rather than forcing acceptance.
      FilterReply.NEUTRAL
    } else {
      FilterReply.DENY
    }
  }
}

class NotActivityFilter extends Filter[ILoggingEvent] {
  def decide(event: ILoggingEvent): FilterReply = {
    if ("Activity" == event.getLoggerName) {
      FilterReply.DENY
    } else {
      FilterReply.NEUTRAL
    }
  }
}
