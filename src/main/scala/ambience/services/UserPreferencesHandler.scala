/*
 * Keeps a user's pinned and favourite service-chooser modules as comma-separated strings under two
 * per-user settings. Reads parse the stored string into a set, or use the chooser's defaults when
 * the setting is absent. Each change reads the set, adds or drops one module and writes the whole
 * set back.
 */
package ambience.services

import ambience.module.UserDB
import com.alvator.arch.Elixir._

import monix.eval.Task

object UserPreferencesHandler {
    /**
     * Looked up on first access rather than when the object initialises.
     */
    lazy val userDB = get[UserDB]

    val SCPinned     = "service-chooser.pinned"
    def load(user : UserDB.User) : Task[UserPreferences] = for {
        pinned     <- userDB.getUserSetting(user.id, SCPinned)
        favourites <- userDB.getUserSetting(user.id, SCFavourites)
    } yield UserPreferences(toSet(favourites, ServiceChooser.DefaultFavourites), toSet(pinned, ServiceChooser.DefaultPinned))

    def reset(user : UserDB.User) : Task[Unit] = for {
        _ <- userDB.removeUserSetting(user.id, SCPinned)
        _ <- userDB.removeUserSetting(user.id, SCFavourites)
    } yield ()

    def pin(user : UserDB.User, module : String) : Task[Unit] = for {
        pinned <- userDB.getUserSetting(user.id, SCPinned)
        // With nothing stored yet, this writes the defaults plus the module, so the defaults
        // become explicit.
        _      <- userDB.putUserSetting(user.id, SCPinned, toString(toSet(pinned, ServiceChooser.DefaultPinned) + module))
    } yield ()

    def unpin(user : UserDB.User, module : String) : Task[Unit] = for {
        pinned <- userDB.getUserSetting(user.id, SCPinned)
        _      <- userDB.putUserSetting(user.id, SCPinned, toString(toSet(pinned, ServiceChooser.DefaultPinned) - module))
    } yield ()

    val SCFavourites = "service-chooser.favourites"
    def favourite(user : UserDB.User, module : String) : Task[Unit] = for {
        favourites <- userDB.getUserSetting(user.id, SCFavourites)
        _          <- userDB.putUserSetting(user.id, SCFavourites, toString(toSet(favourites, ServiceChooser.DefaultFavourites) + module))
    } yield ()

    def unfavourite(user : UserDB.User, module : String) : Task[Unit] = for {
        favourites <- userDB.getUserSetting(user.id, SCFavourites)
        _          <- userDB.putUserSetting(user.id, SCFavourites, toString(toSet(favourites, ServiceChooser.DefaultFavourites) - module))
    } yield ()

    def toSet(optS : Option[String], default : Set[String]) : Set[String] =
        // Blank entries are dropped, e.g. "a, ,b" gives Set("a","b"); only a missing setting
        // yields the default.
        optS.map(_.split(",").map(_.trim).filter(_.nonEmpty).toSet).getOrElse(default)

    /**
     * Sorting keeps stored text stable: Set("b","a") becomes "a,b".
     */
    def toString(set : Set[String]) : String = set.toList.sorted.mkString(",")
}
