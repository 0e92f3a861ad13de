/*
 * Builds a Gravity handler that answers each request with JavaScript rendered from a template,
 * filling its placeholders through a RouteHelper lookup over the code loader, user and request.
 * The default template creates a global elx object with i18n strings and parameters and starts a
 * Frame once the document is ready.
 */
package ambience.framework

import com.alvator.arch.Elixir
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity
import com.alvator.gravity.GravityResponse
import com.alvator.webserver.CodeLoader
import monix.eval.Task

import ambience.module.{ ProjectConfig, RouteHelper, UserDB }, UserDB.User

object ElxFrameJs {
  lazy val projectConfig = Elixir.get[ProjectConfig]

  val JSLogic = Template("""
                           |elx = {};
                           |elx.i18n = ${i18n:ui};
                           |elx.parameters = ${elx-parameters};
                           |$(document).ready(function() { new Frame(); } );
                           |""".stripMargin)

  def apply(codeLoader: CodeLoader)(user: User): Gravity.Handler =
    apply(codeLoader, JSLogic)(user)

  def apply(codeLoader: CodeLoader, template: Template)(user: User): Gravity.Handler = request => {
    // Task.now is strict, so the template is substituted when the handler is called rather than
    // when the task runs.
    Task.now {
      GravityResponse.javascript(
        template.substitute(RouteHelper.lookup(codeLoader, user, request).lift)
      )
    }
  }
} // ElxFrameJs
