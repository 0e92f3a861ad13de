// Stands in for Amazon S3 (the service the s3/s3v2 steps and the AWS S3 binary stores reach through the
// ambience.aws.s3.endpoint setting): path-style PutObject, GetObject, HeadObject, DeleteObject and ListObjectsV2 on
// 127.0.0.1, keeping objects and their user metadata in memory. Any bucket name is accepted; credentials are not checked.
package stubs.s3

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentSkipListMap
import scala.jdk.CollectionConverters._

/** An object: its bytes, content type, user metadata (x-amz-meta-*) and when it was stored. */
final case class S3Object(bytes: Array[Byte], contentType: String, meta: Map[String, String], modified: Instant) {
  val etag: String = "\"" + MessageDigest.getInstance("MD5").digest(bytes).map("%02x".format(_)).mkString + "\""
}

class S3Stub(bindPort: Int = 0) {
  /** "bucket/key" -> object, sorted, as ListObjectsV2 gives keys. */
  val objects = new ConcurrentSkipListMap[String, S3Object]
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", bindPort), 0)
  server.createContext("/", (ex: HttpExchange) => try handle(ex) finally ex.close())
  server.start()

  def port: Int = server.getAddress.getPort
  def stop(): Unit = server.stop(0)

  private def handle(ex: HttpExchange): Unit = {
    val path = ex.getRequestURI.getRawPath.stripPrefix("/")
    val (bucket, key) = path.split("/", 2) match {
      case Array(b, k) => (b, URLDecoder.decode(k, UTF_8))
      case Array(b)    => (b, "")
    }
    val query = Option(ex.getRequestURI.getRawQuery).toList.flatMap(_.split("&")).map(_.split("=", 2)).collect {
      case Array(k, v) => k -> URLDecoder.decode(v, UTF_8)
      case Array(k)    => k -> ""
    }.toMap
    (ex.getRequestMethod, key) match {
      case ("GET", "") => list(ex, bucket, query.getOrElse("prefix", ""))
      case ("PUT", _) =>
        val h = ex.getRequestHeaders
        val raw = ex.getRequestBody.readAllBytes()
        val chunked = Option(h.getFirst("x-amz-content-sha256")).exists(_.startsWith("STREAMING-")) ||
          Option(h.getFirst("Content-Encoding")).exists(_.contains("aws-chunked"))
        val meta = h.asScala.collect { case (k, v) if k.toLowerCase.startsWith("x-amz-meta-") => k.toLowerCase.stripPrefix("x-amz-meta-") -> v.get(0) }
        val obj = S3Object(if (chunked) S3Stub.dechunk(raw) else raw,
          Option(h.getFirst("Content-Type")).getOrElse("binary/octet-stream"), meta.toMap, Instant.now)
        objects.put(s"$bucket/$key", obj)
        ex.getResponseHeaders.add("ETag", obj.etag)
        ex.sendResponseHeaders(200, -1)
      case ("GET" | "HEAD", _) => Option(objects.get(s"$bucket/$key")) match {
        case Some(o) =>
          val rh = ex.getResponseHeaders
          rh.add("ETag", o.etag)
          rh.add("Content-Type", o.contentType)
          rh.add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(o.modified.atZone(java.time.ZoneOffset.UTC)))
          o.meta.foreach { case (k, v) => rh.add("x-amz-meta-" + k, v) }
          // A Range header is ignored and the whole object is sent with 200, where S3 answers a
          // satisfiable range with 206 and only those bytes.
          if (ex.getRequestMethod == "HEAD") { rh.add("Content-Length", o.bytes.length.toString); ex.sendResponseHeaders(200, -1) }
          else { ex.sendResponseHeaders(200, o.bytes.length.toLong); ex.getResponseBody.write(o.bytes) }
        // A bucket that nothing was ever stored in also gives NoSuchKey here, where S3 answers
        // NoSuchBucket.
        case None => error(ex, 404, "NoSuchKey", s"/$bucket/$key")
      }
      case ("DELETE", _) =>
        objects.remove(s"$bucket/$key")
        ex.sendResponseHeaders(204, -1)
      case (m, _) => error(ex, 405, "MethodNotAllowed", m)
    }
  }

  private def list(ex: HttpExchange, bucket: String, prefix: String): Unit = {
    val found = objects.asScala.toList.collect { case (k, o) if k.startsWith(s"$bucket/$prefix") => k.stripPrefix(s"$bucket/") -> o }
    val contents = found.map { case (k, o) =>
      s"<Contents><Key>${S3Stub.escape(k)}</Key><LastModified>${o.modified}</LastModified><ETag>${S3Stub.escape(o.etag)}</ETag>" +
        s"<Size>${o.bytes.length}</Size><StorageClass>STANDARD</StorageClass></Contents>"
    }.mkString
    // Every matching key comes back in one page with IsTruncated false, and any delimiter or
    // continuation token is ignored; S3 itself returns at most 1000 keys a page with a
    // continuation token, and groups keys under a delimiter into CommonPrefixes.
    xml(ex, 200, s"""<ListBucketResult xmlns="http://s3.amazonaws.com/doc/2006-03-01/"><Name>${S3Stub.escape(bucket)}</Name>""" +
      s"<Prefix>${S3Stub.escape(prefix)}</Prefix><KeyCount>${found.size}</KeyCount><MaxKeys>1000</MaxKeys>" +
      s"<IsTruncated>false</IsTruncated>$contents</ListBucketResult>")
  }

  private def error(ex: HttpExchange, status: Int, code: String, resource: String): Unit =
    if (ex.getRequestMethod == "HEAD") ex.sendResponseHeaders(status, -1)
    else xml(ex, status, s"<Error><Code>$code</Code><Message>$code</Message><Resource>${S3Stub.escape(resource)}</Resource></Error>")

  private def xml(ex: HttpExchange, status: Int, body: String): Unit = {
    val bytes = ("""<?xml version="1.0" encoding="UTF-8"?>""" + body).getBytes(UTF_8)
    ex.getResponseHeaders.add("Content-Type", "application/xml")
    ex.sendResponseHeaders(status, bytes.length.toLong)
    ex.getResponseBody.write(bytes)
  }
}

object S3Stub {
  /** The data of an aws-chunked body: "<hex size>[;chunk-signature=...]\r\n<data>\r\n" ... up to the 0 chunk (trailers dropped). */
  def dechunk(raw: Array[Byte]): Array[Byte] = {
    val in = new ByteArrayInputStream(raw)
    val out = new ByteArrayOutputStream
    def line(): String = {
      val b = new StringBuilder
      var c = in.read()
      while (c != -1 && c != '\n') { if (c != '\r') b.append(c.toChar); c = in.read() }
      b.toString
    }
    // Chunk signatures are dropped here without a check, where S3 verifies each one against the
    // request's seed signature.
    var size = Integer.parseInt(line().takeWhile(_ != ';').trim, 16)
    while (size > 0) {
      out.write(in.readNBytes(size))
      line()
      size = Integer.parseInt(line().takeWhile(_ != ';').trim, 16)
    }
    out.toByteArray
  }

  def escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  /** Runs until stopped. Argument: the port (default 9090); set ambience.aws.s3.endpoint = "http://127.0.0.1:<port>". */
  def main(args: Array[String]): Unit = {
    val stub = new S3Stub(args.headOption.map(_.toInt).getOrElse(9090))
    println(s"S3 stand-in listening on 127.0.0.1:${stub.port}")
  }
}
