package ambience.chunk

import monix.reactive.Observable

import java.io.ByteArrayOutputStream

/** Re-cuts a byte stream into pieces of chunkSize bytes; only the last may be shorter. No bytes give no piece. */
class ObservableChunker(chunkSize: Int) {
  require(chunkSize > 0, "chunkSize must be positive")

  def apply(in: Observable[Array[Byte]]): Observable[Array[Byte]] =
    Observable.defer {
      val buffer = new ByteArrayOutputStream()
      in.concatMapIterable { bytes =>
        buffer.write(bytes)
        if (buffer.size < chunkSize) Nil
        else {
          val all = buffer.toByteArray
          val full = all.length / chunkSize * chunkSize
          buffer.reset()
          buffer.write(all, full, all.length - full)
          all.take(full).grouped(chunkSize).toList
        }
      } ++ Observable.defer(if (buffer.size > 0) Observable.now(buffer.toByteArray) else Observable.empty)
    }
}
