/*
 * A single replaceable interceptor: the companion forwards each run to whatever register last
 * stored, starting with Default, which returns orElse unchanged.
 */
package ambience.sso.client

import com.alvator.gravity.Gravity.Handler

trait EndpointInterceptor {

  def run(state: String)(orElse: Handler): Handler
}

object EndpointInterceptor extends EndpointInterceptor {

  def register(ei : EndpointInterceptor): Unit = {
    _interceptor = ei
  }

  /**
   * The field is read on each call, so a later register affects only handlers built after it.
   */
  override def run(state: String)(orElse: Handler): Handler = _interceptor.run(state)(orElse)

  private var _interceptor: EndpointInterceptor = Default

  case object Default extends EndpointInterceptor {
    override def run(state: String)(orElse: Handler): Handler = orElse
  }
}
