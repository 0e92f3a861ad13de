package ambience

import ambience.api.Notifications

/** The notification types by their short names, as api.Notifications and the protocols use them. */
package object notify {
  type Level   = Notifications.Level
  type Source  = Notifications.Source
  type Message = Notifications.Message
}
