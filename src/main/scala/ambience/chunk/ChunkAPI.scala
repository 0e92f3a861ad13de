package ambience.chunk

/** Stored pieces of byte streams; a chunk's id is the SHA-256 (hex) of its bytes. */
object ChunkAPI {
  final case class ChunkId(value: String)

  final case class Chunk(id: ChunkId, bytes: Array[Byte])
}
