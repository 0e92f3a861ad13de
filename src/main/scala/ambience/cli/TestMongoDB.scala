/*
 * Checks a MongoDB configuration by connecting and listing the database names, returning 0 on
 * success and -1 on failure. It first stops if the javax.net.ssl.keyStore system property names
 * something that is not a regular file. It then builds a Config from the local and baseline
 * sources, gets a client through MongoDBManager and waits up to the given number of seconds for
 * the listing.
 */
package ambience
package cli

import com.typesafe.config.Config
import java.io.File


object TestMongoDB extends CommandProcessor {
    val name = "test-mongodb"
    val help = "Connects to MongoDB to verify config is working properly."
    val usage = "test-mongodb <secs-to-wait> (defaults to 10)"

    def main(args: Seq[String]): Int = {
        // An unset property becomes an empty string, so the file check is skipped when no keystore
        // is configured.
        val filename = Option(System.getProperty("javax.net.ssl.keyStore")).getOrElse("")
        if (filename.trim.nonEmpty && !new File(filename).isFile) {
            println(s"SSL KeyStore $filename does not exist")
            -1
        }
        else {
            import module._
            import com.alvator.arch._
            import com.alvator.arch.LogMessage._
            import concurrent._
            import duration._
            import scala.concurrent.ExecutionContext.Implicits._
            import org.mongodb.scala.ObservableFuture

            // A missing or non-numeric first argument falls back to 10, so "abc" gives 10 and "30"
            // gives 30.
            val secsToWait = args.headOption.flatMap(_.toIntOption).getOrElse(10)
            val config: Config = ConfigLoader.buildConfig(
                List(ConfigLoader.localConfig, ConfigLoader.baselineConfig).flatten
            )
            println(s"Waiting for test to complete (timeout $secsToWait seconds)")
            val mongoDB = MongoDBManager.getMongoDB(new CustomSysConfig(config))
            mongoDB match {
                case Right(mdb) =>
                    // If the listing does not finish within the timeout, Await.result throws
                    // instead of returning -1.
                    val result = Await.result(mdb.mongoClient.listDatabaseNames().toFuture(), FiniteDuration(secsToWait, SECONDS))
                    println(s"${result.length} Databases available")
                    0
                case Left(msg) =>
                    msg match {
                        case se: ErrorEx =>
                            println(s"Test failed: ${se.msg}")
                            se.ex.printStackTrace()
                        case other: LogMessage =>
                            println(s"Test failed: $other")
                    }
                    // A failed connection returns -1, after the printed message.
                    -1
            }
        }
    }
}
