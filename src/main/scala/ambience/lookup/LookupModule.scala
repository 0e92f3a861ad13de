package ambience.lookup

import ambience.lookup.color.ColorRoute
import ambience.lookup.constant.ConstantRoute
import ambience.lookup.regex.RegExRoute
import ambience.module.{Module, PrivilegeSupplier}
import ambience.module.PrivilegeSupplier.Privilege
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.GravityRoute.pathPrefix
import com.alvator.gravity.GravitySystem
import com.alvator.ui.ColorsRegistry

/**
 * The `lookup` module: the colour, constant and regular expression tables, each under its own prefix. The colours
 * also feed the Colors API.
 */
class LookupModule extends Module with PrivilegeSupplier {
  val id   = LookupModule.id
  val name = "Lookup"
  val url  = "lookup/color/list"

  ColorsRegistry.register(ColorRoute)

  lazy val route: Handler = GravitySystem.fromRoutes(List(
    pathPrefix("color",    ColorRoute.route),
    pathPrefix("constant", ConstantRoute.route),
    pathPrefix("regex",    RegExRoute.route)
  ))

  def requiredPrivileges = List(Privilege("mod-" + id, "Allowed to upload and edit lookup tables"))
}

object LookupModule {
  val id = "lookup"
}
