/*
 * Holds the RSA key pair that signs id tokens and publishes its public half for verifiers. sign
 * writes compact RS256 JWS strings, JWKS describes the key, and both carry the same kid.
 */
package ambience.simplesso.oidc

import io.circe.Json

import java.math.BigInteger
import java.security.interfaces.RSAPublicKey
import java.security.{KeyPair, KeyPairGenerator, Signature}
import java.util.Base64

/** The id tokens' RS256 signing key (made when the server starts) and its public half as a JSON Web Key Set. */
object OIDC {
  val ExpiresSecs: Long = 3600L
  val KeyId = "simple-sso-1"

  /**
   * Generated in memory on first use, so each process has its own pair. Tokens signed before a
   * restart do not verify against the new JWKS, though KeyId stays the same.
   */
  private lazy val keyPair: KeyPair = {
    val g = KeyPairGenerator.getInstance("RSA")
    g.initialize(2048)
    g.generateKeyPair()
  }

  private def b64(bytes: Array[Byte]): String = Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)
  /**
   * BigInteger.toByteArray is two's complement and adds a leading zero byte when the top bit is
   * set, so a 2048-bit modulus comes out as 257 bytes. The JWK needs the plain 256-byte unsigned
   * value.
   */
  private def unsigned(i: BigInteger): Array[Byte] = { val b = i.toByteArray; if (b(0) == 0) b.drop(1) else b }

  lazy val JWKS: Json = {
    val pub = keyPair.getPublic.asInstanceOf[RSAPublicKey]
    Json.obj("keys" -> Json.arr(Json.obj(
      "kty" -> Json.fromString("RSA"), "use" -> Json.fromString("sig"), "alg" -> Json.fromString("RS256"),
      "kid" -> Json.fromString(KeyId),
      "n" -> Json.fromString(b64(unsigned(pub.getModulus))), "e" -> Json.fromString(b64(unsigned(pub.getPublicExponent))))))
  }

  /** The compact JWS (RS256) of these claims. */
  def sign(claims: Json): String = {
    val header = Json.obj("alg" -> Json.fromString("RS256"), "typ" -> Json.fromString("JWT"), "kid" -> Json.fromString(KeyId))
    // Header and claims are compact JSON, base64url-encoded without padding and joined by ".", as
    // JWS requires. The signature covers exactly this ASCII text.
    val input  = b64(header.noSpaces.getBytes("UTF-8")) + "." + b64(claims.noSpaces.getBytes("UTF-8"))
    val s      = Signature.getInstance("SHA256withRSA")
    s.initSign(keyPair.getPrivate)
    s.update(input.getBytes("US-ASCII"))
    input + "." + b64(s.sign())
  }
}
