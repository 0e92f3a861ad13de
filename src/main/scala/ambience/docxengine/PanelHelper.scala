package ambience.docxengine

import ambience.panel.Panel
import com.alvator.arch.param.Parameter
import monix.eval.Task

/** The launch panel items of a template's parameters, as the rml-engine builds them, over the docx form source. */
object PanelHelper {
  def buildPanelItem(fsrc: FormSource, p: Parameter): Task[Panel.Item] =
    ambience.rmlengine.PanelHelper.buildPanelItem(fsrc.lookup(_), p)
}
