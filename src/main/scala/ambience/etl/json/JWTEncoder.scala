package ambience.etl.json

import ambience.etl.{BsonToJson, ETLStepType}
import com.nimbusds.jose.{JWSAlgorithm, JWSHeader}
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jwt.{JWTClaimsSet, SignedJWT}
import org.bson.{BsonDocument, BsonString, BsonValue}

/**
 * Signs the sub-document of a field (the whole record when no field is given) as the claims of a JWT, with HMAC
 * SHA-256 and the step's secret (at least 32 bytes).
 */
object JWTEncoder extends JsonFieldStep("", "jwt", hasSecret = true) {
  val stepType = ETLStepType("json.JWTEncoder")

  def transform(info: Info, v: BsonValue): Either[String, BsonValue] = v match {
    case d: BsonDocument =>
      BsonToJson.toJson(d).toRight("Can't write the claims as JSON").flatMap { claims =>
        attempt {
          val jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), JWTClaimsSet.parse(claims.noSpaces))
          jwt.sign(new MACSigner(info.secret.getBytes("UTF-8")))
          new BsonString(jwt.serialize)
        }
      }
    case _ => Left(s"Not a document: ${v.getBsonType}")
  }
}
