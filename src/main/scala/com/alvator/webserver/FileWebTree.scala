/*
 * Serves text files from a web root directory, picking the most language-specific variant and
 * caching its text per requested name and language. Candidate paths come from I18NFile, and the
 * first regular file that resolves inside the root wins. Cached text is reread when the file's
 * modification time is newer.
 */
package com.alvator.webserver

import java.io.File
import java.nio.file.Paths

import scala.collection.mutable

import com.alvator.arch.enrichFile

import com.alvator.webserver.FileWebTree.CacheKey
import com.alvator.webserver.I18N.Language
import com.alvator.webserver.WebTree.FileInfo

class FileWebTree(webRootDir: File) extends WebTree {
  val basePath = webRootDir.getAbsolutePath
  private val cache = mutable.HashMap.empty[CacheKey, FileInfo]

  def exists(name: String): Boolean = {
    file(name, I18N.EmptyLanguage).isDefined
  }

  def content(name: String, language: Language): Option[String] = {
    val cacheKey = CacheKey(name, language)
    file(name, language).map { f =>
      cache.get(cacheKey) match {
        // A strictly newer modification time means the cached text is stale, so the file is reread
        // and its entry replaced.
        case Some(fileInfo) if f.lastModified() > fileInfo.ts =>
          val fInfo = FileInfo(f.lastModified(), f.text)
          cache.put(cacheKey, fInfo)
          fInfo.content
        case Some(fileInfo) => fileInfo.content
        case None => // read file and update cache
          val fInfo = FileInfo(f.lastModified(), f.text);
          cache.put(cacheKey, fInfo)
          fInfo.content
      }
    }
  }

  private def file(name: String, language: Language): Option[File] = {
    // The view is lazy and headOption stops it at the first existing file, so less specific
    // fallbacks are never checked.
    I18NFile(name, language).view.flatMap(asFile).headOption
  }

  private def asFile(path: String): Option[File] = {
    val src = new File(webRootDir, path)
    // only files that stay inside the web root after resolving ".." segments
    if (src.isFile && src.toPath.toAbsolutePath.normalize.startsWith(Paths.get(basePath).normalize)) {
      Some(src)
    } else {
      None
    }
  }

}

object FileWebTree {
  final case class CacheKey(name: String, language: Language)
}
