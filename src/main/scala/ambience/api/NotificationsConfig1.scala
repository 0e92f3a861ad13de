package ambience.api

/** A user's choice of notification protocols (Notifications.buildNotifications). */
final case class NotificationsConfig1(sendEmail: Boolean, sendMessage: Boolean)
