/*
 * Product identity for the ambience server run mode; the Elixir version and release are read from
 * ProjectConfig on each call.
 */
package ambience
package module

import com.alvator.arch._
import com.alvator.arch.info._

class AmbienceRunMode extends RunMode {

  val productId       = "ambience-server"
  val productName     = "Elixir Ambience"
  val licenceFilename = "ElixirAmbience.licence"
  val majorVersion    = 5

  def elxVersion: String = Elixir.get[ProjectConfig].ElxVersion

  def elxRelease: String = Elixir.get[ProjectConfig].ElxRelease

}
