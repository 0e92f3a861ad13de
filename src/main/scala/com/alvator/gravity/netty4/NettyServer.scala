/*
 * Runs the HTTP(S) server that turns each Netty request into a GravityRequest, runs the handler on
 * a Monix scheduler and writes the GravityResponse back. Each connection's pipeline is optional
 * TLS, then the HTTP codec, then an aggregator that delivers whole requests, then RequestHandler.
 * The companion reads Settings from the registered Config, and `run` builds the server and calls
 * `start`, which blocks until the port is bound. The `inFlight` counter is shared by every
 * connection and is read by `shutdown`, which waits for it to drain after closing the port that
 * `start` opened.
 */
package com.alvator.gravity.netty4

import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

import com.alvator.arch.{Crypt, DataBytes, Elixir, FileDataBytes, FullDataBytes, LoggingHelper2, SyncDataBytes, SystemConfig}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityCookie, GravityRequest, GravityResponse}
import com.typesafe.config.Config
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.{HttpMethod => NettyMethod, _}
import io.netty.handler.codec.http.cookie.ServerCookieDecoder
import io.netty.handler.codec.http.multipart._
import io.netty.handler.ssl.{SslContext, SslContextBuilder, SslProvider}
import io.netty.util.concurrent.{Future => NettyFuture}
import monix.eval.Task
import monix.execution.Scheduler

/**
 * The HTTP(S) server on Netty 4. Its settings come from the registered Config: `ambience.bindAddress`,
 * `ambience.bindPort`, `ambience.https.{enabled, keystore, keystore-type, keystore-password}`, the upload limit
 * `elixir.gravity.max-file-size`, the shutdown deadline `ambience.web.terminate-deadline` and the proxies whose
 * forwarded-for headers are believed, `ambience.web.trusted-proxies` (the loopback addresses when not set).
 */
object NettyServer extends LoggingHelper2 {

  /**
   * The password is held already decrypted, because Settings.apply passes it through
   * Crypt.encPrefixDecrypt.
   */
  final case class Https(keystore: String, keystoreType: String, keystorePassword: String)

  final case class Settings(
    bindAddress: String,
    bindPort: Int,
    https: Option[Https],
    maxFileSize: Long,
    terminateDeadline: FiniteDuration,
    trustedProxies: Set[String] = Settings.DefaultTrustedProxies
  )

  object Settings {
    /**
     * 100 MiB, i.e. 104857600 bytes.
     */
    val DefaultMaxFileSize: Long = 100L * 1024 * 1024
    /**
     * These are compared with the peer's textual address, and Java prints the IPv6 loopback as the
     * uncompressed "0:0:0:0:0:0:0:1", not "::1".
     */
    val DefaultTrustedProxies: Set[String] = Set("127.0.0.1", "0:0:0:0:0:0:0:1")

    /**
     * The bind address, bind port and the whole `ambience.https` block are required, and a missing
     * one throws. The other settings fall back to their defaults on any failure, including a value
     * of the wrong type.
     */
    def apply(config: Config): Settings = {
      val https = config.getConfig("ambience.https")
      Settings(
        bindAddress = config.getString("ambience.bindAddress"),
        bindPort = config.getInt("ambience.bindPort"),
        https = Option.when(https.getBoolean("enabled"))(Https(
          https.getString("keystore"), https.getString("keystore-type"), Crypt.encPrefixDecrypt(https.getString("keystore-password")))),
        maxFileSize = Try(config.getMemorySize("elixir.gravity.max-file-size").toBytes).getOrElse(DefaultMaxFileSize),
        terminateDeadline =
          Try(config.getDuration("ambience.web.terminate-deadline", TimeUnit.MILLISECONDS)).getOrElse(5000L).millis,
        trustedProxies =
          Try(config.getStringList("ambience.web.trusted-proxies").asScala.toSet).getOrElse(DefaultTrustedProxies)
      )
    }
  }

  /** Starts serving the handler; returns once the port is bound. */
  def run(handler: Handler): RunningProcess = {
    val server = new NettyServer(Settings(Elixir.get[Config]), handler, scheduler)
    server.start()
    new NettyRunningProcess(server)
  }

  /** Handlers run on the program's executor (SystemConfig), or on the global scheduler when none is registered. */
  private def scheduler: Scheduler = Try(Elixir.get[SystemConfig].exeCxt).toOption match {
    case Some(s: Scheduler) => s
    case Some(ec)           => Scheduler(ec)
    case None               => Scheduler.global
  }

  /** The first address of X-Forwarded-For, else X-Real-IP: the client as a proxy in front reported it. */
  private[netty4] def forwardedFor(headers: HttpHeaders): Option[String] =
    Option(headers.get("X-Forwarded-For")).flatMap(_.split(',').map(_.trim).find(_.nonEmpty))
      .orElse(Option(headers.get("X-Real-IP")).map(_.trim).filter(_.nonEmpty))
}

class NettyServer(settings: NettyServer.Settings, handler: Handler, scheduler: Scheduler) extends LoggingHelper2 {
  import NettyServer.forwardedFor

  /**
   * One thread accepts connections, and the worker group does all channel I/O.
   */
  private val bossGroup = new NioEventLoopGroup(1)
  private val workerGroup = new NioEventLoopGroup()
  /**
   * Volatile because `start` sets it and `shutdown` may read it from another thread.
   */
  @volatile private var serverChannel: Option[Channel] = None
  /**
   * Incremented when a request is read and decremented when its response task ends, whether by
   * success, error or cancellation.
   */
  private val inFlight = new AtomicInteger(0)

  /** Binds the port, or fails (and frees the threads) if it cannot. */
  def start(): Unit = {
    val sslContext = settings.https.map(buildSslContext)
    // The aggregated body may exceed the largest file by a form's own framing.
    val maxContent = math.min(Int.MaxValue.toLong, settings.maxFileSize + 1024 * 1024).toInt
    val bootstrap = new ServerBootstrap()
      .group(bossGroup, workerGroup)
      .channel(classOf[NioServerSocketChannel])
      .childHandler(new ChannelInitializer[SocketChannel] {
        override def initChannel(ch: SocketChannel): Unit = {
          val pipeline = ch.pipeline()
          // TLS comes first so that every later handler sees plaintext.
          sslContext.foreach(ctx => pipeline.addLast(ctx.newHandler(ch.alloc())))
          pipeline.addLast(new HttpServerCodec())
          // This sits after the codec, so RequestHandler receives FullHttpRequest objects only.
          pipeline.addLast(new HttpObjectAggregator(maxContent))
          pipeline.addLast(new RequestHandler)
        }
      })
    try {
      // `sync()` blocks the calling thread until the bind completes, and rethrows if the bind
      // fails.
      val channel = bootstrap.bind(settings.bindAddress, settings.bindPort).sync().channel()
      serverChannel = Some(channel)
      log.info(s"Netty listening on ${settings.bindAddress}:${settings.bindPort}${if (sslContext.isDefined) " (https)" else ""}")
    } catch {
      // Stops both event-loop groups at once, so a failed start leaves no running I/O threads
      // behind.
      case ex: Throwable =>
        bossGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS)
        workerGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS)
        throw ex
    }
  }

  /** Closes the port, then lets requests in progress finish within the terminate deadline. */
  def shutdown: Task[Unit] = Task.defer {
    log.info("Netty shutting down")
    val deadline = settings.terminateDeadline.toMillis
    // The drain shares one absolute deadline. After it, each group's shutdown is then given the
    // full deadline again as its own timeout.
    val until = System.currentTimeMillis() + deadline
    for {
      // Closing the listening channel stops new connections, while existing connections keep
      // running until their requests drain.
      _ <- serverChannel.fold(Task.unit)(ch => await(ch.close()))
      _ <- drained(until)
      _ <- await(bossGroup.shutdownGracefully(0, deadline, TimeUnit.MILLISECONDS))
      // The workers get a 100 ms quiet period so that the final writes can flush.
      _ <- await(workerGroup.shutdownGracefully(100, deadline, TimeUnit.MILLISECONDS))
    } yield ()
  }

  /**
   * Polls every 10 ms and completes without error once nothing is in flight or the deadline has
   * passed.
   */
  private def drained(until: Long): Task[Unit] = Task.defer {
    if (inFlight.get() <= 0 || System.currentTimeMillis() >= until) Task.unit
    else drained(until).delayExecution(10.millis)
  }

  /**
   * The same password opens both the keystore and its keys, and the keystore file is read once
   * when `start` runs.
   */
  private def buildSslContext(https: NettyServer.Https): SslContext = {
    val password = https.keystorePassword.toCharArray
    val keyStore = KeyStore.getInstance(https.keystoreType)
    Using.resource(new FileInputStream(https.keystore))(in => keyStore.load(in, password))
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(keyStore, password)
    SslContextBuilder.forServer(kmf).sslProvider(SslProvider.JDK).build()
  }

  /**
   * Completes when the Netty future does, failing with its cause.
   */
  private def await(future: NettyFuture[?]): Task[Unit] = Task.async { cb =>
    future.addListener((f: NettyFuture[Any]) => if (f.isSuccess) cb.onSuccess(()) else cb.onError(f.cause()))
    ()
  }

  // ------------------------------------------------------------------------------------------------------------------

  /** One request at a time per connection: reading pauses until the response has been written. */
  private class RequestHandler extends SimpleChannelInboundHandler[FullHttpRequest] {

    override def channelRead0(ctx: ChannelHandlerContext, req: FullHttpRequest): Unit = {
      val keepAlive = HttpUtil.isKeepAlive(req)
      inFlight.incrementAndGet()
      // Stops reading further requests on this connection until this response is written. That
      // keeps one request per connection in progress.
      ctx.channel().config().setAutoRead(false)
      // The request is read here, while Netty still holds its content.
      val response: Task[GravityResponse] = Try(toGravityRequest(ctx, req)).fold(
        {
          // An oversized upload found by `toBody` is answered with 413 and its message.
          case ex: TooLarge =>
            log.warn(s"Rejected ${req.method} ${req.uri}: ${ex.getMessage}")
            Task.now(GravityResponse.text(ex.getMessage).copy(status = HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE.code))
          // Any other failure to convert the request gets 400 with the exception's message.
          case ex =>
            log.warn(s"Bad request ${req.method} ${req.uri}: $ex")
            BadRequestResponseT(s"Malformed request: ${ex.getMessage}")
        },
        request => Task.defer(handler(request)).onErrorRecover { case ex: Throwable =>
          log.error(s"Handler failed on ${req.method} ${req.uri}: $ex", ex)
          GravityResponse.text("Internal Server Error").copy(status = Status.InternalServerError)
        }
      )
      // The task runs off the event-loop thread. If writing fails, the connection is closed. With
      // keep-alive, a successful write resumes reading and asks for the next request, and
      // otherwise the connection is closed.
      response
        .flatMap(resp => write(ctx, resp, keepAlive))
        .redeem(
          ex => { log.debug(s"Response not sent: $ex"); ctx.close(); () },
          _ => if (keepAlive) { ctx.channel().config().setAutoRead(true); ctx.read(); () } else { ctx.close(); () }
        )
        .guarantee(Task.eval { inFlight.decrementAndGet(); () })
        .runAsyncAndForget(scheduler)
    }

    /**
     * A task still running for this connection may then fail its write, and it closes the
     * connection again.
     */
    override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
      log.debug(s"Connection error: $cause")
      ctx.close()
    }
  }

  private def toGravityRequest(ctx: ChannelHandlerContext, req: FullHttpRequest): GravityRequest = {
    val uri = new QueryStringDecoder(req.uri(), UTF_8)
    // The raw path keeps its percent-encoding, while query parameters are decoded as UTF-8.
    val path = Path(uri.rawPath())
    // A repeated name yields one Parameter per value, in the order the decoder gives them.
    val parameters = GravityRequest.Parameters(uri.parameters().asScala.toList.flatMap { case (name, values) =>
      values.asScala.map(GravityRequest.Parameter(name, _))
    })
    val host = ctx.channel().remoteAddress() match {
      // An unresolved address has no InetAddress, so its host string is used.
      case address: InetSocketAddress => Option(address.getAddress).fold(address.getHostString)(_.getHostAddress)
      case other                      => String.valueOf(other)
    }
    // Only a proxy in front says who its client is; a client's own forwarded-for header is not believed
    val peerIP = if (settings.trustedProxies.contains(host)) forwardedFor(req.headers()) else None
    val headers = Headers(
      req.headers().entries().asScala.toList.collect {
        // Any ElxPeerIP header the client sent is dropped, and the header is present only when
        // appended here, last, from a trusted proxy's forwarded-for value.
        case e if !e.getKey.equalsIgnoreCase(ElxPeerIP) => Header(e.getKey, e.getValue)
      } ++ peerIP.map(Header(ElxPeerIP, _)))
    // Reversing before `toMap` makes the first cookie of a name win, so "a=1; a=2" gives a=1.
    val cookies = req.headers().getAll(HttpHeaderNames.COOKIE).asScala.toList
      .flatMap(v => ServerCookieDecoder.LAX.decode(v).asScala)
      .reverse.map(c => c.name() -> GravityCookie(c.name(), c.value())).toMap
    GravityRequest(
      method = HttpMethod(req.method().name()),
      path = path,
      unmatchedPath = path,
      headers = headers,
      cookies = cookies,
      parameters = parameters,
      body = toBody(req),
      host = host,
      queryString = Option(uri.rawQuery()).filter(_.nonEmpty).fold("")("?" + _)
    )
  }

  /**
   * A type of its own, so that channelRead0 can tell an oversized upload apart from a malformed
   * request.
   */
  private class TooLarge(msg: String) extends RuntimeException(msg)

  private def toBody(req: FullHttpRequest): RequestBody = {
    // Lowercased so the prefix test ignores case. A missing header gives "", which is never a
    // form.
    val contentType = Option(req.headers().get(HttpHeaderNames.CONTENT_TYPE)).getOrElse("").toLowerCase
    val isForm = contentType.startsWith("application/x-www-form-urlencoded") || contentType.startsWith("multipart/form-data")
    // GET and HEAD forms are not decoded, so their body is kept as raw bytes.
    if (isForm && req.method() != NettyMethod.GET && req.method() != NettyMethod.HEAD) {
      // The factory argument `false` keeps uploads in memory. `destroy` in the finally block
      // releases the decoder's data even when TooLarge is thrown.
      val decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false, UTF_8), req, UTF_8)
      try {
        FormItems(decoder.getBodyHttpDatas.asScala.toList.collect {
          case a: Attribute  => AttributeItem(a.getName, a.getValue)
          case f: FileUpload =>
            // Checked per file. With the default limit, a 104857601-byte file throws.
            if (f.length() > settings.maxFileSize)
              throw new TooLarge(s"File ${f.getFilename} is larger than ${settings.maxFileSize} bytes")
            FileUploadItem(f.getName, f.getFilename, f.length(), FullDataBytes(f.get()), Option(f.getContentType))
        })
      } finally decoder.destroy()
    } else {
      val content = req.content()
      if (content.readableBytes() == 0) RequestBytes(DataBytes.empty)
      else {
        val bytes = new Array[Byte](content.readableBytes())
        // The bytes are copied out without moving the reader index.
        content.getBytes(content.readerIndex(), bytes)
        RequestBytes(FullDataBytes(bytes))
      }
    }
  }

  // ------------------------------------------------------------------------------------------------------------------

  /** Bodies held in memory go out whole; files and streams go out chunk by chunk, each written before the next. */
  private def write(ctx: ChannelHandlerContext, resp: GravityResponse, keepAlive: Boolean): Task[Unit] = {
    val status = HttpResponseStatus.valueOf(resp.status)

    def addHeaders(message: HttpResponse): Unit = {
      resp.headers.items.foreach(h => message.headers().add(h.name, h.value))
      // The response's keep-alive header is made to agree with what the connection will do
      // afterwards.
      HttpUtil.setKeepAlive(message, keepAlive)
    }

    resp.body match {
      // In-memory bodies, files excluded, go out as one full response with Content-Length set.
      case sync: SyncDataBytes if !sync.isInstanceOf[FileDataBytes] =>
        val full = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(sync.bytes))
        addHeaders(full)
        HttpUtil.setContentLength(full, sync.bytes.length.toLong)
        send(ctx, full)
      case body =>
        val head = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status)
        addHeaders(head)
        body match {
          // A file's length is known in advance, so it gets Content-Length, while other streams
          // use chunked transfer encoding.
          case file: FileDataBytes => HttpUtil.setContentLength(head, file.length)
          case _                   => HttpUtil.setTransferEncodingChunked(head, true)
        }
        for {
          _ <- send(ctx, head)
          // `mapEval` waits for each chunk's write before taking the next one from the observable.
          // Empty chunks are skipped and nothing is written for them.
          _ <- body.observable
                 .mapEval(chunk =>
                   if (chunk.isEmpty) Task.unit else send(ctx, new DefaultHttpContent(Unpooled.wrappedBuffer(chunk))))
                 .completedL
          // This marks the end of the message, and under chunked encoding the codec writes the
          // terminating chunk here.
          _ <- send(ctx, LastHttpContent.EMPTY_LAST_CONTENT)
        } yield ()
    }
  }

  /**
   * Fails with the write's cause, which makes channelRead0 close the connection.
   */
  private def send(ctx: ChannelHandlerContext, message: AnyRef): Task[Unit] = Task.async { cb =>
    ctx.writeAndFlush(message).addListener((f: ChannelFuture) =>
      if (f.isSuccess) cb.onSuccess(()) else cb.onError(f.cause()))
    ()
  }
}
