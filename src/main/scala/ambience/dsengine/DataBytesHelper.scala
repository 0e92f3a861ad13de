/*
 * Collects bytes in memory up to 1 MiB and spills larger output to a temporary file, then hands
 * the result back as a stream of byte chunks. A DataBytesHelper instance owns one deferred output
 * stream: callers write into os, then call toDataBytes, which wraps in-memory bytes directly or
 * wraps the file so that it is deleted once read. dispose is the cleanup path for output that is
 * never handed on. writeToFile does the reverse, saving either kind of DataBytes to a target file.
 */
package ambience.dsengine

import java.io.File

import com.alvator.arch.{DataBytes, FileDataBytes, LoggingHelper2, ObservableDataBytes, SyncDataBytes}
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.io.output.DeferredFileOutputStream

import scala.util.Try

object DataBytesHelper extends LoggingHelper2 {

  /**
   * The stream stays in memory until more than this many bytes are written, then moves to a file
   * in TempDir.
   */
  val Threshold: Int = 1024 * 1024  // 1 MiB
  val TempDir = new File(System.getProperty("java.io.tmpdir"))

  sealed trait WrappedDataBytes {
    def observable: Observable[Array[Byte]]
  }
  final case class SimpleDataBytes(db: DataBytes) extends WrappedDataBytes {
    def observable: Observable[Array[Byte]] = db.observable
  }
  // Backed by a temporary file that is removed once the observable completes, fails or is cancelled
  final case class DeleteOnCloseDataBytes(file: File) extends WrappedDataBytes {
    /**
     * guarantee runs delete after completion, error or cancellation, so a subscription made after
     * an earlier one has finished finds the file already gone.
     */
    def observable: Observable[Array[Byte]] = FileDataBytes(file).observable.guarantee(delete)
    def delete: Task[Unit] =
      Task {
        log.info(s"Deleting temporary file ${file.getAbsolutePath} size ${file.length} bytes")
        file.delete()
      }
  }

  def writeToFile(file: better.files.File, db: DataBytes): Task[Unit] = {
    db match {
      case sdb: SyncDataBytes =>
        Task.eval(file.writeByteArray(sdb.bytes)).void
      case ObservableDataBytes(ob) =>
        // The target is truncated when the returned Task runs, so each run starts from an empty file.
        Task.eval(file.writeByteArray(Array.empty[Byte])).flatMap { _ =>
          // Chunks are appended in arrival order; completedL drops the per-chunk results and
          // completes when the stream ends.
          ob.map {bytes =>
            file.appendByteArray(bytes)
          }.completedL
        }
    }
  }

}

class DataBytesHelper {
  val os: DeferredFileOutputStream =
    DeferredFileOutputStream
      .builder
      .setThreshold(DataBytesHelper.Threshold)
      .setPrefix("overflow-")
      .setSuffix(".bin")
      .setDirectory(DataBytesHelper.TempDir)
      .get()

  def toDataBytes: DataBytesHelper.WrappedDataBytes =
    if (os.isInMemory) DataBytesHelper.SimpleDataBytes(DataBytes(os.getData))
    else DataBytesHelper.DeleteOnCloseDataBytes(os.getFile)

  def dispose(): Unit = {
    // Try swallows a close failure so that the temporary file is still removed.
    Try(os.close())
    if (!os.isInMemory) os.getFile.delete()
  }
}
