package com.alvator.arch

import java.nio.charset.StandardCharsets
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}

import scala.util.Try

import com.typesafe.config.{Config, ConfigFactory}

/**
 * Encryption of values kept in config and settings. An encrypted value is Prefix + Base64(iv ++ AES-GCM ciphertext);
 * the AES key is the SHA-256 of the installation's key, `elixir.crypt.key` in the registered Config (or, before one is
 * registered, in the classpath's). No key is built in: without one, encrypting or decrypting fails.
 */
object Crypt {
  val DEFAULT_ENCODING: String = "UTF-8"
  val ASCII_ENCODING: String = "US-ASCII"

  val Prefix: String = "{enc}"
  val KeyPath: String = "elixir.crypt.key"

  private val Algorithm = "AES/GCM/NoPadding"
  private val IvLength = 12
  private val TagBits = 128
  private val random = new SecureRandom()

  def encrypt(s: String): String = {
    val iv = new Array[Byte](IvLength)
    random.nextBytes(iv)
    val cipher = Cipher.getInstance(Algorithm)
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TagBits, iv))
    Prefix + Base64.getEncoder.encodeToString(iv ++ cipher.doFinal(s.getBytes(DEFAULT_ENCODING)))
  }

  /** Decrypts what encrypt gave, with or without its prefix; fails on a wrong key or altered text. */
  def decrypt(s: String): String = {
    val data = Base64.getDecoder.decode(s.stripPrefix(Prefix).trim)
    require(data.length > IvLength, "Crypt: not an encrypted value")
    val cipher = Cipher.getInstance(Algorithm)
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TagBits, data, 0, IvLength))
    new String(cipher.doFinal(data, IvLength, data.length - IvLength), DEFAULT_ENCODING)
  }

  /** A value with the prefix is decrypted; any other is returned as it is. */
  def encPrefixDecrypt(s: String): String = encPrefixDecrypt(s, false)

  /** As encPrefixDecrypt(s), but with errOnUnencrypted a value without the prefix fails. */
  def encPrefixDecrypt(s: String, errOnUnencrypted: Boolean): String =
    if (s.startsWith(Prefix)) decrypt(s)
    else if (errOnUnencrypted) throw new IllegalArgumentException("Crypt: value is not encrypted")
    else s

  /** SHA-256 of the text, as URL-safe Base64 without padding. */
  def hash(s: String): String =
    Base64.getUrlEncoder.withoutPadding.encodeToString(
      MessageDigest.getInstance("SHA-256").digest(s.getBytes(DEFAULT_ENCODING)))

  private def key: SecretKeySpec = {
    val config = Try(Elixir.get[Config]).getOrElse(ConfigFactory.load())
    if (!config.hasPath(KeyPath) || config.getString(KeyPath).isEmpty)
      throw new IllegalStateException(s"Crypt: no key, set $KeyPath")
    new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(config.getString(KeyPath).getBytes(StandardCharsets.UTF_8)), "AES")
  }
}
