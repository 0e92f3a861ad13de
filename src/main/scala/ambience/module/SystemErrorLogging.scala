package ambience.module

import java.io.{OutputStream, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8

import com.alvator.arch.LoggingHelper2

/** Built, it sends what is written to System.err to the log, line by line; retainStdErr keeps the old stream too. */
class SystemErrorLogging(retainStdErr: Boolean) extends LoggingHelper2 {

  private val original = System.err

  private val toLog = new OutputStream {
    private val line = new java.io.ByteArrayOutputStream
    private val inLog = new ThreadLocal[Boolean] { override def initialValue = false }

    def write(b: Int): Unit = {
      if (retainStdErr) original.write(b)
      if (b == '\n') flushLine() else line.write(b)
    }

    override def flush(): Unit = if (retainStdErr) original.flush()

    private def flushLine(): Unit = synchronized {
      val text = new String(line.toByteArray, UTF_8).stripSuffix("\r")
      line.reset()
      // a logger that itself writes to System.err must not loop
      if (text.nonEmpty && !inLog.get) {
        inLog.set(true)
        try log.error(text) finally inLog.set(false)
      }
    }
  }

  System.setErr(new PrintStream(toLog, true, UTF_8))
}
