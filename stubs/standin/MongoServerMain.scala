package standin

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

/**
 * Stands in for a MongoDB server: de.bwaldvogel's mongo-java-server with its memory backend, on 127.0.0.1 and the
 * port given (default 27017), until the process is stopped. Data lives only as long as the process.
 */
object MongoServerMain {
  def main(args: Array[String]): Unit = {
    val port = args.headOption.flatMap(_.toIntOption).getOrElse(27017)
    val server = new MongoServer(new MemoryBackend())
    server.bind("127.0.0.1", port)
    println(s"MongoDB stand-in listening on 127.0.0.1:$port")
    sys.addShutdownHook(server.shutdownNow())
    Thread.currentThread.join()
  }
}
