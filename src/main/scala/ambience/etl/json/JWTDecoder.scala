package ambience.etl.json

import java.util.Date

import ambience.etl.ETLStepType
import com.nimbusds.jose.crypto.MACVerifier
import com.nimbusds.jwt.SignedJWT
import org.bson.{BsonDocument, BsonString, BsonValue}

/**
 * Verifies a JWT signed with HMAC and the step's secret and gives its claims as a sub-document. A token with a wrong
 * signature, or whose `exp` has passed, is refused (logged, the record passes on without the claims).
 */
object JWTDecoder extends JsonFieldStep("jwt", "claims", hasSecret = true) {
  val stepType = ETLStepType("json.JWTDecoder")

  def transform(info: Info, v: BsonValue): Either[String, BsonValue] = v match {
    case s: BsonString =>
      attempt(SignedJWT.parse(s.getValue)).flatMap { jwt =>
        attempt(jwt.getJWTClaimsSet).flatMap { claims =>
          if (!attempt(jwt.verify(new MACVerifier(info.secret.getBytes("UTF-8")))).contains(true)) Left("Invalid JWT signature")
          else if (Option(claims.getExpirationTime).exists(_.before(new Date))) Left("JWT expired")
          else attempt(BsonDocument.parse(jwt.getPayload.toString))
        }
      }
    case _ => Left(s"Not a string: ${v.getBsonType}")
  }
}
