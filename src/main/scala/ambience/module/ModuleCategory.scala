/*
 * Defines module categories as named values, with two shared instances and a Supplier trait for
 * any type that reports its category.
 */
package ambience.module

final case class ModuleCategory(name: String)

object ModuleCategory {
  val Admin    = ModuleCategory("Administration")
  val Services = ModuleCategory("Services")

  trait Supplier {
    def moduleCategory: ModuleCategory
  }
}
