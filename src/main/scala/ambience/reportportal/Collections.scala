/*
 * Holds shared handles to services and two named collections, each fetched through Elixir on first
 * read and reused afterward.
 */
package ambience.reportportal

import ambience.api.{BinaryStore, Repository, Repository2}
import ambience.module.UserDB
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB

object Collections {

  lazy val userDB       = Elixir.get[UserDB]
  lazy val binaryStore  = Elixir.get[BinaryStore]
  lazy val repository   = Elixir.get[Repository]
  lazy val repository2  = Elixir.get[Repository2]
  /**
   * Both collections come from one CodexDB, differing only by name.
   */
  lazy val JobQueue     = Elixir.get[CodexDB].getCodexCollection("JobQueue").memoize
  lazy val ReportPortal = Elixir.get[CodexDB].getCodexCollection("ReportPortal").memoize
}
