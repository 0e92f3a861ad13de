/*
 * Persists job overflow data as single BinaryStore entries and reads it back. A write adds the
 * bytes to the configured location with metadata holding a type tag and an absolute expiry time.
 * It returns one chunk id, which is the JSON of the location and content ids. Reads decode only
 * the first chunk id and yield empty bytes, not a failure, when anything is missing. Writes also
 * launch, under the instance lock, a background sweep that reads each entry's metadata and removes
 * expired ones.
 */
package ambience.queue.overflow

import java.io.OutputStream

import ambience.api.BinaryStore.{Content, ContentId, Location, LocationId}
import ambience.chunk.ChunkAPI.ChunkId
import com.alvator.arch.DataBytes

import ambience.api._
import com.alvator.arch.Elixir.get
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler.global
import monix.reactive.Observable

// Stores overflow job chunks in a BinaryStore location, tagging each entry with an expiry time
// in its metadata; expired entries are removed by a periodic background cleaner.
class MyBinaryStoreChunkDB(locationId: LocationId, expiryMs: Long) extends JobOverflowChunkDB with LoggingHelper2 {

	val JobOverflowType = "JobOverflow"

	/**
	 * 600000 ms is ten minutes, so writes within that time of the last sweep start no new one.
	 */
	val MinCleanInterval = 600000L

	lazy val api: BinaryStore = get[BinaryStore]

	final case class CID(locationId: String, contentId: String)

	final case class ExpiryInfo(cid: ContentId, expiresAt: Long)

	/**
	 * Starts at 0, so the first write always launches a sweep; read and written only inside the
	 * instance lock.
	 */
	private var lastClean = 0L

	def writeBytes(bytes: Array[Byte]): Task[List[ChunkId]] = {

		// start the expiry cleaner at most once per MinCleanInterval
		synchronized{
			val now = System.currentTimeMillis()
			if (lastClean <= now - MinCleanInterval){
				lastClean = now
				expiryCleanerT.runAsyncAndForget(global)
			}
		}

		// Absolute deadline: a write at time 1000 with expiryMs 500 stores expiresAt 1500, and the
		// entry is removed by the first sweep after that.
		val expiry = System.currentTimeMillis() + expiryMs

		val dbs = DataBytes(bytes)
		val content = Content(dbs, Json.obj("type" -> Json.fromString(JobOverflowType), "expiresAt" -> Json.fromLong(expiry)))
		for {
			olw <- api.location(locationId)
			res <- olw match {
				case Some(lw) =>
					for{
						contentId <- lw.add(content)
					} yield
						// The chunk id records the location, so reads go to the location used at
						// write time rather than this instance's locationId.
						List(ChunkId(CID(locationId.value, contentId.value).asJson.noSpaces))
				case _ =>
					log.error(s"Write cannot access location $locationId")
					// A missing location fails the write.
					Task.raiseError(new IllegalStateException(s"Write cannot access location $locationId"))
			}
		} yield
			res
	}

	def readDataBytes(shas: List[ChunkId]): Task[DataBytes] = {
		// Only the first id is used; an empty list or an id that is not CID JSON yields empty
		// bytes.
		shas.headOption.flatMap(chunkId => decode[CID](chunkId.value).toOption) match {
			case Some(cid) =>
				for {
					olw <- api.location(LocationId(cid.locationId))
					res <- olw match {
						case Some(lw) =>
							for {
								ocInfo <- lw.get(ContentId(cid.contentId))
							} yield
								ocInfo match {
									case Some(cInfo) =>
										cInfo.bytes
									case None =>
										log.error(s"Read cannot access contentId ${cid.locationId}:${cid.contentId}")
										DataBytes.empty
								}
						case None =>
							log.error(s"Read cannot access location ${cid.locationId}")
							Task.now(DataBytes.empty)
					}
				} yield
					res
			case None =>
				log.error(s"Invalid chunkIds: $shas")
				Task.now(DataBytes.empty)
		}
	}

	def readToOutputStream(shas: List[ChunkId], os: OutputStream): Task[Unit] = {
		readDataBytes(shas).flatMap(
			db => DataBytes.toFullT(db)
		).map { fdb =>
			// The whole content is held in memory for one write; the stream is neither flushed nor
			// closed here.
			os.write(fdb.bytes)
		}
	}

	def writeDataBytes(db: DataBytes): Task[List[ChunkId]] = {
		for {
			// The bytes are fully materialised first because writeBytes takes an array.
			full <- DataBytes.toFullT(db)
			res <- writeBytes(full.bytes)
		} yield
			res
	}

	def expiryCleanerT: Task[Unit] = {
		for {
			olw <- api.location(locationId)
			_ <- olw match {
				case Some(lw) =>
					// The time is taken once, so entries that expire during the sweep stay until
					// the next one.
					val now = System.currentTimeMillis()
					for {
						all <- lw.all.toListL
						_ = log.info(s"expiryCleaner looking at ${all.size} items")
						// Entries with absent, unreadable or non-overflow metadata are dropped
						// here through getExpiryInfo and toObservable.
						expiryInfos = Observable.fromIterable(all).flatMap{cid =>
							toObservable(getExpiryInfo(lw, cid))
						}
						cnt <- expiryInfos.filter(shouldRemove(_, now)).mapEval(e => lw.remove(e.cid)).countL
					} yield {
						log.info(s"expiryCleaner removed $cnt expired results, elapsedTime: ${System.currentTimeMillis()-now}ms"  )
					}
				case _ =>
					log.warn(s"ExpiryCleaner can't access ${locationId.value}")
					Task.now(())
			}
		} yield ()
	} onErrorHandle {
		// Failures are logged and swallowed, so the fire-and-forget launch in writeBytes never
		// surfaces an error.
		ex => log.error(s"Expiry cleaner failed due to $ex")
	}

	def shouldRemove(e: ExpiryInfo, now: Long): Boolean = {
		// The comparison is strict, so an entry whose expiresAt equals now survives this sweep.
		e.expiresAt < now
	}

	def getExpiryInfo(location: Location, cid: ContentId): Task[Option[ExpiryInfo]] = {
		location.getMetadata(cid).map(omd => omd.flatMap(md => toExpiryInfo(cid, md)))
			.onErrorRecover { case ex =>
				log.warn(s"getExpiryInfo failed for $cid: $ex")
				None
			}
	}

	def toObservable(t: Task[Option[ExpiryInfo]]): Observable[ExpiryInfo] = {
		Observable.fromTask(t).flatMap {
			case Some(j) => Observable.now(j)
			case None => Observable.empty
		}
	}

	// only entries written as job overflow carry an expiry
	def toExpiryInfo(cid: ContentId, json: Json): Option[ExpiryInfo] = {
		val c = json.hcursor
		// Comparing against Right treats a missing or non-string type as no match; a missing or
		// non-numeric expiresAt also gives None.
		if (c.downField("type").as[String] == Right(JobOverflowType)) {
			c.downField("expiresAt").as[Long].toOption.map(expiresAt => ExpiryInfo(cid, expiresAt))
		} else
			None
	}
}
