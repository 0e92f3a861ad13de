/*
 * Fixed product identity for this server, plus version strings read from the ProjectConfig
 * obtained through Elixir on every call.
 */
package ambience.module

import com.alvator.arch.Elixir
import com.alvator.arch.info.RunMode

import Elixir._

class CodexRunMode extends RunMode {

  val productId: String = "repertoire-server"
  val productName: String = "Elixir Repertoire"
  val licenceFilename: String = "ElixirRepertoire.licence"
  val majorVersion: Int = 9

  def elxVersion : String = get[ProjectConfig].ElxVersion
  def elxRelease : String = get[ProjectConfig].ElxRelease

}
