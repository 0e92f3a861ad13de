/*
 * Stores binary content as objects in one S3 bucket, each under a random UUID below a configured
 * path, with the caller's JSON metadata kept in the object's user metadata. Where the bucket lives
 * is fixed once at construction in info, either as a system reference or as explicit config keys.
 * Every operation builds a function over ClientInfo and hands it to run, which finds the bucket,
 * gets credentials, opens a client and applies the function inside a Task. add, all and remove
 * turn a Left into a failed Task, while get and getMetadata log it and return None.
 */
package ambience
package framework

import java.util.UUID

import com.alvator.arch.{Crypt, DataBytes, Elixir, LogMessage, LoggingHelper2}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import software.amazon.awssdk.core.ResponseBytes
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model._

import scala.jdk.CollectionConverters._
import scala.util.Try
import arch._
import BinaryStoreAPI._
import ambience.api.{BinaryStore, Secrets}
import ambience.framework.AWSS3BinaryStoreLocation.{ConfigInfo, Info, SysRefInfo}
import etl.s3v2.{Bucket, S3Logic}

class AWSS3BinaryStoreLocation(bsConfig: BSConfig)
    extends BinaryStore.Location
    with LoggingHelper2 {
  lazy val secretsAPI: Secrets = Elixir.get[Secrets]

  val id: BinaryStore.LocationId = bsConfig.id

  import bsConfig.config

  /**
   * If systemReference is set, the subPath is trimmed and defaults to empty when absent. Otherwise
   * loadConfigInfo reads the explicit keys, and a missing required key fails construction.
   */
  val info: AWSS3BinaryStoreLocation.Info =
    Try(config.getString("systemReference")).toOption match {
      case Some(sysref) =>
        val subPath = Try(config.getString("subPath")).map(_.trim).getOrElse("")
        SysRefInfo(sysref, subPath)
      case None => loadConfigInfo()
    }

  /**
   * Required key; a memory size such as "10M" gives 10485760 bytes.
   */
  val maxSize: Long =
    config.getMemorySize("maxSize").toBytes

  import AWSS3BinaryStoreLocation._

  /**
   * region, bucket, path, access and secretName are required, and access and secretName pass
   * through Crypt.encPrefixDecrypt. The three role settings fall back to empty strings when
   * absent. The bucket name fills both name and bucket.
   */
  def loadConfigInfo(): Info = {
    val region = config.getString("region")
    val bucket = config.getString("bucket")
    val path = config.getString("path")
    val access = Crypt.encPrefixDecrypt(config.getString("access"))
    val secretName =
      Crypt.encPrefixDecrypt(config.getString("secretName"))
    val roleArn = Try(config.getString("roleArn")).toOption.getOrElse("")
    val roleSessionName =
      Try(config.getString("roleSessionName")).toOption.getOrElse("")
    val stsServiceEndpoint =
      Try(config.getString("stsServiceEndpoint")).toOption.getOrElse("")

    val b = Bucket(
      name = bucket,
      region = region,
      access = access,
      secret = secretName,
      bucket = bucket,
      path = path,
      roleArn = roleArn,
      roleSessionName = roleSessionName,
      stsServiceEndpoint = stsServiceEndpoint
    )

    ConfigInfo(b)
  }

  /**
   * The for comprehension stops at the first Left: bucket lookup, then credentials, then the
   * client. fn runs inside the S3Logic.client callback, so it should finish all its I/O before
   * returning.
   */
  def run[T](fn: ClientInfo => T): TELM[T] =
    (for {
      bucket <- EitherTELM(load(info))
      creds <- EitherTELM(S3Logic.systemCredentials(bucket))
      t <- EitherTELM(
        Task(S3Logic.client(bucket, creds) { s3 =>
          fn(ClientInfo(s3, bucket.region, bucket.bucket, bucket.path))
        })
      )
    } yield t).value

  def description: String = info.description

  /**
   * The whole content is loaded into memory before the size check, so a length equal to maxSize is
   * still accepted. The object key is path/uuid, for example "blobs/<uuid>", but the returned
   * ContentId holds only the uuid.
   */
  def add(content: BinaryStore.Content): Task[BinaryStore.ContentId] =
    DataBytes.toFullT(content.bytes).flatMap { full =>
      val uuid = UUID.randomUUID().toString

      if (full.length > maxSize)
      // Should return the left side instead of throwing exception
        throw BinaryStore.MaxSizeException(full.length, maxSize)

      val contentLength = full.length

      // NOTE: Anything added to metadata must be prepared consistently.
      // For example, keys are converted to lowercase.
      import java.util.{HashMap => JHMap}

      val metadata = new JHMap[String, String]
      metadata.put("Content-Length", contentLength.toString)
      // Read back by getMetadataFromMap, which tries the lowercase form of this key first.
      metadata.put("elxMetadata", content.metadata.noSpaces)

      def putObject(clientInfo: ClientInfo) = {
        log.info(s"add clientInfo=$clientInfo")
        val req = PutObjectRequest
          .builder()
          .bucket(clientInfo.bucket)
          .key(s"${clientInfo.path}/${uuid}")
          .metadata(metadata)
          .build()
        log.info(s"Writing $contentLength bytes to ${clientInfo.path}/$uuid")
        clientInfo.client.putObject(req, RequestBody.fromBytes(full.bytes))

        BinaryStore.ContentId(uuid)
      }

      run(putObject).map {
        case Right(cId) => cId

        case Left(err) =>
          log(err)
          throw new RuntimeException(s"Can't add content: $err")
      }
    }

  def all: Observable[BinaryStore.ContentId] = {

    def listContentIds(clientInfo: ClientInfo): Observable[BinaryStore.ContentId] = {

      val req = ListObjectsV2Request
        .builder()
        .bucket(clientInfo.bucket)
        .prefix(clientInfo.path)
        .build()

      // every page is read here, while the client is open
      Observable.fromIterable {
        // Strips the path and then one slash, so the key "blobs/abc" becomes the id "abc",
        // matching what add returned.
        clientInfo.client.listObjectsV2Paginator(req)
          .contents()
          .asScala
          .map(s3Obj =>
            s3Obj
              .key()
              .stripPrefix(clientInfo.path)
              .stripPrefix("/")
          )
          .toList
          .map(BinaryStore.ContentId.apply)
      }
    }

    val task = run(listContentIds)
    // The Task yields one inner Observable, and flatten emits its ids. A Left becomes an error in
    // the stream.
    Observable.fromTask(task.map {
      case Right(cId) => cId

      case Left(err) =>
        log(err)
        throw new RuntimeException(s"Can't get all: $err")
    }).flatten
  }

  /**
   * Returns None both for a Left and for any thrown error, such as a missing key, so callers
   * cannot tell absent content from a failed read. Missing or unparseable metadata becomes an
   * empty JSON object.
   */
  def get(id: BinaryStore.ContentId): Task[Option[BinaryStore.Content]] = {

    def getContent(clientInfo: ClientInfo): BinaryStore.Content = {
      val req = GetObjectRequest
        .builder()
        .bucket(clientInfo.bucket)
        .key(s"${clientInfo.path}/${id.value}")
        .build()

      val s3Obj: ResponseBytes[GetObjectResponse] =
        clientInfo.client.getObjectAsBytes(req)

      val metadata: Json = getMetadataFromMap(
        s3Obj.response.metadata.asScala.toMap).getOrElse(Json.obj())

      BinaryStore.Content(DataBytes(s3Obj.asByteArray), metadata)
    }

    run(getContent)
      .map {
        case Right(c) => Some(c)

        case Left(err) =>
          log.error(s"Error reading $id")
          log(err)
          None
      }
      .onErrorHandle { ex =>
        log.error(s"Error reading $id: $ex")
        None
      }
  }

  /**
   * Uses a HEAD request, so the body is never downloaded. None can mean missing metadata, metadata
   * that is not valid JSON, or a failed request.
   */
  def getMetadata(id: BinaryStore.ContentId): Task[Option[Json]] = {

    def getContentMetadata(clientInfo: ClientInfo): Option[Json] = {
      val req = HeadObjectRequest
        .builder()
        .bucket(clientInfo.bucket)
        .key(s"${clientInfo.path}/${id.value}")
        .build()

      val s3Obj: HeadObjectResponse =
        clientInfo.client.headObject(req)

      val md = s3Obj.metadata

      getMetadataFromMap(
        clientInfo.client.headObject(req).metadata.asScala.toMap)
    }

    run(getContentMetadata)
      .map {
        case Left(msg) =>
          log.error(s"Error reading metadata for $id")
          log(msg)
          None

        case Right(value) => value
      }
      .onErrorHandle { ex =>
        log.error(s"Error reading metadata for $id: $ex")
        None
      }
  }

  def remove(id: BinaryStore.ContentId): Task[Unit] = {

    def removeContent(clientInfo: ClientInfo): DeleteObjectResponse = {
      val req = DeleteObjectRequest
        .builder()
        .bucket(clientInfo.bucket)
        .key(s"${clientInfo.path}/${id.value}")
        .build()

      clientInfo.client.deleteObject(req)
    }

    // remove reports a Left as a failed Task, not as a value.
    run(removeContent).map {
      case Right(_) => ()

      case Left(err) =>
        log(err)
        throw new RuntimeException(s"Can't remove content: $err")
    }
  }

  private def parseJson(s: String): Option[Json] = io.circe.parser.parse(s).toOption

  /**
   * Invalid JSON under either key yields None instead of an error.
   */
  private def getMetadataFromMap(md: Map[String, String]): Option[Json] = {
    md.get("elxmetadata")
      .orElse(md.get("elxMetadata"))
      .flatMap(s => parseJson(s))

  }

}

object AWSS3BinaryStoreLocation {

  sealed trait Info {
    def description: String
  }

  final case class ConfigInfo(bucket: Bucket) extends Info {

    override def description =
      s"AWS BinaryStore using ${bucket.region}:${bucket.bucket} ${bucket.path}"
  }

  final case class SysRefInfo(value: String, subPath: String) extends Info {
    override def description =
      s"AWS BinaryStore using $value subPath: $subPath"
  }

  /**
   * A ConfigInfo already holds its Bucket. A SysRefInfo is resolved through Bucket.load each time,
   * and run calls this on every operation, then appends the subPath.
   */
  def load(info: Info): Task[Either[LogMessage, Bucket]] = info match {
    case ConfigInfo(b) =>
      Task.now(Right(b))
    case SysRefInfo(value, subPath) =>
      Bucket.load(value).map(_.map(_.withSubPath(subPath)))
  }

  /**
   * path is joined to content ids with "/", so keys take the form path/id.
   */
  final case class ClientInfo(client: S3Client,
                              region: String,
                              bucket: String,
                              path: String)

}
