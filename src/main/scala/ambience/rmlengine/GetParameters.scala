/*
 * Builds the UI parameter items for an RML file by reading it from the repository as the given
 * user, then passing its contents to RenderRMLUI.getParameters.
 */
package ambience
package rmlengine

import module.UserDB.User
import panel.Panel.Item

import com.alvator.arch._
import com.alvator.webserver.I18N.Language

import monix.eval.Task

object GetParameters {

  def apply(user: User, language: Language, path: Path): Task[List[Item]] = {
    val repository = Elixir.get[ambience.api.Repository]

    for {
      rml  <- repository.readFileT(user, path)
      list <- RenderRMLUI.getParameters(user, path, rml)
    } yield(list)
  }

}
