package ambience.panel

import io.circe.syntax._
import io.circe.generic.auto._
import org.owasp.encoder.Encode

/** Panel items built from others: a link shown with a button that copies its URL. */
object Extras {
  def copyableLink(label: String, url: String): Panel.Item = {
    val attr = Encode.forHtmlAttribute(url)
    val html =
      s"<div class='copyable-link'><span class='copyable-link-label'>${Encode.forHtml(label)}</span> " +
      s"<a href='$attr' target='_blank'>${Encode.forHtml(url)}</a> " +
      s"<button type='button' class='copy-button' data-copy='$attr'>Copy</button></div>"
    Panel.Item(Panel.HTML, "", label, Panel.HTMLSetup(html).asJson)
  }
}
