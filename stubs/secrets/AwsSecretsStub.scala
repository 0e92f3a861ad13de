// Stands in for the two AWS services the AWS secrets location calls, on 127.0.0.1: STS AssumeRole (query protocol,
// reached through the location's sts-service-endpoint) and Secrets Manager ListSecrets / GetSecretValue (JSON
// protocol, reached through the SDK's endpoint setting aws.endpointUrlSecretsManager). It knows one access key;
// AssumeRole made with it issues temporary credentials, and only these (with their session token) may read the
// secrets: the key itself is denied, as a key is that holds no secrets permission of its own. Signatures are not
// checked. It holds the secrets it is given, in memory.
package stubs.secrets

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.parser.parse

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.util.UUID
import scala.collection.concurrent.TrieMap

/** The services for the access key `access`, holding `secrets` (name -> value), on the port given (0 = any). */
class AwsSecretsStub(access: String, secrets: Map[String, String], port: Int = 0) {
  private val Account = "000000000000"
  private val sessions = TrieMap.empty[String, String] // temporary access key -> session token
  private val created = Instant.now
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", (ex: HttpExchange) => try handle(ex) finally ex.close())

  def start(): AwsSecretsStub = { server.start(); this }
  def stop(): Unit = server.stop(0)
  def endpoint: String = s"http://127.0.0.1:${server.getAddress.getPort}"

  private def send(ex: HttpExchange, status: Int, contentType: String, body: String): Unit = {
    val bytes = body.getBytes(UTF_8)
    ex.getResponseHeaders.add("Content-Type", contentType)
    ex.getResponseHeaders.add("x-amzn-RequestId", UUID.randomUUID.toString)
    ex.sendResponseHeaders(status, bytes.length)
    ex.getResponseBody.write(bytes)
  }

  /** The access key of the request's SigV4 Authorization header. */
  private def accessKey(ex: HttpExchange): Option[String] =
    Option(ex.getRequestHeaders.getFirst("Authorization")).flatMap("Credential=([^/]+)/".r.findFirstMatchIn(_)).map(_.group(1))

  private def handle(ex: HttpExchange): Unit = {
    val body = new String(ex.getRequestBody.readAllBytes, UTF_8)
    Option(ex.getRequestHeaders.getFirst("X-Amz-Target")) match {
      case Some(target) => secretsManager(ex, target.stripPrefix("secretsmanager."), body)
      case None => sts(ex, body.split("&").toList.map(_.split("=", 2)).collect {
        case Array(k, v) => URLDecoder.decode(k, UTF_8) -> URLDecoder.decode(v, UTF_8) }.toMap)
    }
  }

  private def sts(ex: HttpExchange, form: Map[String, String]): Unit = {
    def error(status: Int, code: String, msg: String) = send(ex, status, "text/xml",
      s"<ErrorResponse><Error><Type>Sender</Type><Code>$code</Code><Message>$msg</Message></Error></ErrorResponse>")
    if (!accessKey(ex).contains(access)) error(403, "InvalidClientTokenId", "The security token included in the request is invalid.")
    else if (!form.get("Action").contains("AssumeRole")) error(400, "InvalidAction", s"Could not find operation ${form.getOrElse("Action", "")}")
    else (form.get("RoleArn"), form.get("RoleSessionName")) match {
      case (Some(role), Some(session)) =>
        val key = "ASIA" + UUID.randomUUID.toString.replace("-", "").take(16).toUpperCase
        val token = UUID.randomUUID.toString
        sessions.put(key, token)
        send(ex, 200, "text/xml",
          s"""<AssumeRoleResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/"><AssumeRoleResult>
             |<Credentials><AccessKeyId>$key</AccessKeyId><SecretAccessKey>${UUID.randomUUID}</SecretAccessKey>
             |<SessionToken>$token</SessionToken><Expiration>${Instant.now.plusSeconds(3600)}</Expiration></Credentials>
             |<AssumedRoleUser><AssumedRoleId>AROA$Account:$session</AssumedRoleId><Arn>$role/$session</Arn></AssumedRoleUser>
             |</AssumeRoleResult><ResponseMetadata><RequestId>${UUID.randomUUID}</RequestId></ResponseMetadata></AssumeRoleResponse>""".stripMargin)
      case _ => error(400, "MissingParameter", "RoleArn and RoleSessionName are required")
    }
  }

  private def secretsManager(ex: HttpExchange, operation: String, body: String): Unit = {
    def error(status: Int, code: String, msg: String) = {
      ex.getResponseHeaders.add("x-amzn-ErrorType", code)
      send(ex, status, "application/x-amz-json-1.1", Json.obj("__type" -> Json.fromString(code), "message" -> Json.fromString(msg)).noSpaces)
    }
    def ok(json: Json) = send(ex, 200, "application/x-amz-json-1.1", json.noSpaces)
    def arn(name: String) = Json.fromString(s"arn:aws:secretsmanager:local:$Account:secret:$name")
    val key = accessKey(ex)
    val session = key.flatMap(sessions.get).exists(t => Option(ex.getRequestHeaders.getFirst("X-Amz-Security-Token")).contains(t))
    if (key.contains(access)) error(400, "AccessDeniedException", s"$access is not authorized to perform secretsmanager:$operation")
    else if (!session) error(400, "UnrecognizedClientException", "The security token included in the request is invalid.")
    else operation match {
      case "ListSecrets" =>
        ok(Json.obj("SecretList" -> Json.fromValues(secrets.keys.toList.sorted.map(n => Json.obj("ARN" -> arn(n), "Name" -> Json.fromString(n))))))
      case "GetSecretValue" =>
        val id = parse(body).toOption.flatMap(_.hcursor.downField("SecretId").as[String].toOption).getOrElse("")
        secrets.get(id) match {
          case Some(value) => ok(Json.obj("ARN" -> arn(id), "Name" -> Json.fromString(id), "SecretString" -> Json.fromString(value),
            "VersionId" -> Json.fromString(UUID.nameUUIDFromBytes(value.getBytes(UTF_8)).toString),
            "CreatedDate" -> Json.fromLong(created.getEpochSecond)))
          case None => error(400, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.")
        }
      case other => error(400, "UnknownOperationException", s"Unsupported operation $other")
    }
  }
}

/** Runs until stopped. Arguments: port (default 8300), access key (default local-access), then secrets as name=value. */
object AwsSecretsStub {
  def main(args: Array[String]): Unit = {
    val secrets = args.drop(2).toList.map(_.split("=", 2)).collect { case Array(n, v) => n -> v }.toMap
    val stub = new AwsSecretsStub(args.lift(1).getOrElse("local-access"), secrets,
      args.headOption.flatMap(_.toIntOption).getOrElse(8300)).start()
    println(s"AWS STS and Secrets Manager stand-in at ${stub.endpoint} holding ${secrets.keys.toList.sorted.mkString(", ")}")
    Thread.currentThread.join()
  }
}
