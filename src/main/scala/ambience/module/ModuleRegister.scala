/*
 * Declares what a module register exposes: handlers by route segment, errors collected from
 * modules, and module lookup by name.
 */
package ambience.module

import com.alvator.gravity.Gravity.{Handler, Segment}
import ambience.module.Module.ModuleError

trait ModuleRegister {
  def routeMap: Map[Segment, Handler]

  def errors: Seq[ModuleError]

  def module(name: String): Option[Module]

  def modules: Seq[Module]
}
