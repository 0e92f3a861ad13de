/*
 * Turns an e-mail address into an avatar URL: the lower-cased address is MD5-hashed to hex, and
 * the hash is substituted into the configured URL template. Results are cached per address in a
 * concurrent map, so the hash and template are built only for addresses not yet cached.
 */
package com.alvator.webserver

import java.security.MessageDigest

import com.alvator.arch.util.ByteUtil.toHex
import com.alvator.arch.param.Template

import scala.collection.concurrent
import scala.jdk.CollectionConverters._

object Avatar {
  trait Options {
    def AvatarURL: String
  }
}

class Avatar(options: Avatar.Options) {
  // Cache of avatar URLs keyed by e-mail address
  private val avatarMap: concurrent.Map[String, String]   = new java.util.concurrent.ConcurrentHashMap[String, String]().asScala
  /**
   * The cache key is the e-mail as given, not lower-cased, so addresses that differ only in case
   * get separate entries holding the same URL.
   */
  def avatarUrl(email: String): String                    = avatarMap.getOrElseUpdate(email, buildAvatarUrl(email))
  def buildAvatarUrl(email: String): String               = buildAvatarUrlFromHash(buildHash(email))
  def buildHash(email: String): String                    = {
    val md = MessageDigest.getInstance("MD5")
    toHex(md.digest(email.toLowerCase.getBytes("UTF-8")))
  }

  def buildAvatarUrlFromHash(hash: String): String  = {
    val template = Template(options.AvatarURL)
    template.substitute(Map("hash" -> hash).lift)
  }
}
