/*
 * Looks up named web content, optionally per language; FileInfo pairs text with its file's
 * modification time.
 */
package com.alvator.webserver

import com.alvator.webserver.I18N.Language

trait WebTree extends WebReply.Supplier {
  def exists(name: String): Boolean
  def content(name: String, language: Language): Option[String]
}

object WebTree {

  final case class FileInfo(ts: Long, content: String)

}
