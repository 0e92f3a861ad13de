/*
 * Computes SHA-256 hex digests of files or byte arrays to use as entity tags, memoizing them in
 * one shared 500-entry LRU cache keyed by absolute path or a caller-supplied key. A cached entry
 * is returned only while its stored length and modification time still match; otherwise the digest
 * is recomputed and the entry replaced. Helpers parse If-None-Match headers into bare tags and
 * wrap tags in quotes for output.
 */
package com.alvator.webserver
import java.io.File
import java.security.MessageDigest

import com.alvator.arch.LRUCache
import com.alvator.gravity.GravityRequest
import org.apache.commons.codec.digest.DigestUtils

object ETag {

  final case class ETagInfo(key: String, lastModified: Long, length: Long, etag: String)

  val LRUSize: Int = 500
  val Algorithm: String = "SHA-256"

  private val etagCache = new LRUCache[String, ETagInfo](LRUSize)

  def addQuotes(etag: String): String = {
    "\"" + etag + "\""
  }

  /**
   * Splits each If-None-Match header on commas, trims, strips surrounding quotes and drops
   * empties, so `"a", "b"` becomes Set(a, b).
   */
  def getIfNoneMatch(req: GravityRequest): Set[String] = {
    req.headers.getAll("If-None-Match")
      .flatMap(header => header.split(",")
                           .map(_.trim().stripPrefix("\"").stripSuffix("\"")).filter(_.nonEmpty))
      .toSet
  }

  // Cached entries are reused only while size and modification time are unchanged
  def apply(file: File): ETagInfo = {
    val key = file.getAbsolutePath
    etagCache.get(key) match {
      case Some(info) if info.length == file.length() && info.lastModified == file.lastModified() =>
        info
      case _ =>
        val ret = ETagInfo(key, file.lastModified(), file.length(), computeETag(file))
        etagCache.put(key, ret)
        ret
    }
  }

  def apply(key: String, bytes: Array[Byte], lastModified: Long): ETagInfo = {
    etagCache.get(key) match {
      case Some(info) if info.length == bytes.length && info.lastModified == lastModified =>
        info
      case _ =>
        val ret = ETagInfo(key, lastModified, bytes.length, computeETag(bytes))
        etagCache.put(key, ret)
        ret
    }
  }

  def computeETag(file: File): String = new DigestUtils(MessageDigest.getInstance(Algorithm)).digestAsHex(file)
  def computeETag(bytes: Array[Byte]): String = new DigestUtils(MessageDigest.getInstance(Algorithm)).digestAsHex(bytes)

}
