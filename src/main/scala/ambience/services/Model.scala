package ambience.services

/** A module the user may open: its id, name, landing url and icon class. */
final case class ServiceInfo(id: String, name: String, url: String, icon: String)

/** The user's favourite and pinned module ids. */
final case class UserPreferences(favourites: Set[String], pinned: Set[String])

/** A recently opened file, with the icon of the module that serves it. */
final case class RecentFile(label: String, url: String, icon: String)

/** What the chooser shows a user: the modules, the preferences and the recent files. */
final case class SCResponse(services: Set[ServiceInfo], prefs: UserPreferences, recent: List[RecentFile])
