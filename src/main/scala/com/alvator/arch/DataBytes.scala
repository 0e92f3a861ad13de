/*
 * Holds bytes that are in memory, in a file or in a stream behind one type whose observable yields
 * chunks. The SyncDataBytes kinds also give every byte at once. The factories pick the kind by
 * argument type, and toFullT brings any kind into memory.
 */
package com.alvator.arch

import java.io.{File, FileInputStream}
import java.nio.file.Files

import monix.eval.Task
import monix.reactive.Observable

/** Bytes held in memory, in a file or as a stream of chunks. */
sealed trait DataBytes {
  def observable: Observable[Array[Byte]]
}

/** Bytes that can be had at once. */
sealed trait SyncDataBytes extends DataBytes {
  def bytes: Array[Byte]
  def length: Long = bytes.length.toLong
  /**
   * Empty content emits no chunk rather than one empty array.
   */
  def observable: Observable[Array[Byte]] = if (length == 0) Observable.empty else Observable.now(bytes)
}

final case class FullDataBytes(bytes: Array[Byte]) extends SyncDataBytes

case object NoDataBytes extends SyncDataBytes {
  val bytes: Array[Byte] = Array.emptyByteArray
}

/** A file's content, read whole through `bytes` or streamed in chunks of chunkSize through `observable`. */
final case class FileDataBytes(file: File, chunkSize: Int = 64 * 1024) extends SyncDataBytes {
  /**
   * Reads the whole file again on each call, while length asks the file system without reading.
   */
  def bytes: Array[Byte] = Files.readAllBytes(file.toPath)
  override def length: Long = file.length
  override def observable: Observable[Array[Byte]] =
    // The file is opened only when the observable is subscribed, and each subscription opens its
    // own stream.
    Observable.fromInputStream(Task(new FileInputStream(file)), chunkSize)
}

final case class ObservableDataBytes(observable: Observable[Array[Byte]]) extends DataBytes

object DataBytes {
  def apply(bytes: Array[Byte]): DataBytes = FullDataBytes(bytes)
  def apply(s: String): DataBytes = FullDataBytes(s.getBytes("UTF-8"))
  def apply(file: File): DataBytes = FileDataBytes(file)
  def apply(observable: Observable[Array[Byte]]): DataBytes = ObservableDataBytes(observable)

  val empty: DataBytes = NoDataBytes

  def toFullT(db: DataBytes): Task[FullDataBytes] = db match {
    case full: FullDataBytes => Task.now(full)
    // FileDataBytes and NoDataBytes reach here, and the read is deferred into the Task.
    case sync: SyncDataBytes => Task(FullDataBytes(sync.bytes))
    case ObservableDataBytes(ob) =>
      // Appends the chunks in order into one buffer, so an empty stream gives an empty array.
      ob.foldLeftL(new java.io.ByteArrayOutputStream) { (out, chunk) => out.write(chunk); out }
        .map(out => FullDataBytes(out.toByteArray))
  }
}
