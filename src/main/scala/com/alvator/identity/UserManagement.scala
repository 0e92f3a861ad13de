package com.alvator.identity

import java.nio.charset.StandardCharsets.UTF_8
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import scala.util.Try

/** Password hashing (PBKDF2-HMAC-SHA256, the salt kept in the hash) and random passwords. */
object UserManagement {

  private val Scheme     = "pbkdf2-sha256"
  private val Iterations = 310000
  private val KeyBits    = 256

  private val random = new SecureRandom

  /**
   * Hashes the password with the given salt (an identity's id), or with a random one when the salt is blank.
   * The result carries its salt and iteration count.
   */
  def encrypt(salt: String, password: String): HashedString = {
    val saltBytes = if (salt.trim.isEmpty) randomBytes(16) else salt.getBytes(UTF_8)
    val b64       = Base64.getEncoder
    HashedString(s"$Scheme$$$Iterations$$${b64.encodeToString(saltBytes)}$$${b64.encodeToString(pbkdf2(password, saltBytes, Iterations))}")
  }

  /**
   * True when the password gives the hash. The hash is checked with the salt it carries, so the salt argument
   * (an id or a user name, depending on the caller) is not needed to verify it; a malformed hash never matches.
   */
  def validate(salt: String, password: String, hash: HashedString): Boolean =
    hash.value.split('$') match {
      case Array(Scheme, iterations, saltB64, hashB64) =>
        Try {
          val dec      = Base64.getDecoder
          val expected = dec.decode(hashB64)
          MessageDigest.isEqual(expected, pbkdf2(password, dec.decode(saltB64), iterations.toInt))
        }.getOrElse(false)
      case _ => false
    }

  private val Lower   = "abcdefghijkmnopqrstuvwxyz"
  private val Upper   = "ABCDEFGHJKLMNPQRSTUVWXYZ"
  private val Digits  = "23456789"
  private val Symbols = "!#%+-=?@_"

  /** A random 14-character password with at least one lower-case letter, capital, digit and symbol. */
  def buildRandomPassword: String = {
    val all      = Lower + Upper + Digits + Symbols
    val required = List(Lower, Upper, Digits, Symbols).map(pick)
    val rest     = List.fill(14 - required.size)(pick(all))
    new scala.util.Random(random).shuffle(required ++ rest).mkString
  }

  private def pick(chars: String): Char = chars.charAt(random.nextInt(chars.length))

  private def randomBytes(n: Int): Array[Byte] = {
    val bytes = new Array[Byte](n)
    random.nextBytes(bytes)
    bytes
  }

  private def pbkdf2(password: String, salt: Array[Byte], iterations: Int): Array[Byte] = {
    val spec = new PBEKeySpec(password.toCharArray, salt, iterations, KeyBits)
    try SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded
    finally spec.clearPassword()
  }
}
