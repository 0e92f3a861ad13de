/*
 * Module holding only the given id, name and url, whose route is always Gravity.NotFoundHandler.
 */
package ambience.module

import com.alvator.gravity.Gravity

class FakeModule(override val id:   String
                ,override val name: String
                ,override val url:  String) extends Module {
  override def route = Gravity.NotFoundHandler
}
