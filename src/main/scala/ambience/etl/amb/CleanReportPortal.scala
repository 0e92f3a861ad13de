/*
 * Runs a scheduled cleanup of the "ReportPortal" collection and gives a one-field settings panel
 * for its retention days. The step's JSON decodes into Info, and run waits for the first upstream
 * record, checks hasModLifecycle, then calls clean. clean lists the records matched by
 * codexFilter, removes each record's stored binary one after another, and only then hands the
 * collection to codexClean.
 */
package ambience
package etl
package amb

import api._
import api.BinaryStore._

import cats.implicits._
import cats.data.OptionT

import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB

import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._

import monix.eval._
import monix.reactive.Observable
import org.bson.BsonString

import serverui.{PanelBuilder, PanelItem}

import CleanHelper._

object CleanReportPortal extends PanelBuilder {

  val stepType = ETLStepType("amb.CleanReportPortal")

  lazy val binaryStore = Elixir.get[BinaryStore]

  final case class Info(elapsedDays: Int = 30)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info]
      .bimap(
        error(step, _),
        info => run(cxt)(info)(_)
      )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[ambience.panel.Panel] = {
    // If the stored JSON does not decode, the panel shows the default of 30 days.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task { ambience.panel.Panel(List(
      PanelItem.integer("elapsedDays", "Keep (Days)", info.elapsedDays)
    ))}
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
    : Task[Either[String, ETLStep]] =
  {
    Task(
      results.as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    for {
      // Only the first upstream record starts the cleanup; an empty upstream emits nothing and
      // cleans nothing.
      _       <- from.take(1)
      allowed <- Observable.fromTask(hasModLifecycle(cxt))
      result  <- if (allowed) 
                   Observable.fromTask(clean(cxt, info.elapsedDays))
                 else 
                   Observable.empty[ETLRecord]
    }
    yield result
  }

  // Removes the stored binaries of expired records before deleting the records themselves
  def clean(cxt: Builder.Context, elapsedDays: Long): Task[ETLRecord] = {
    val cltnT = Elixir.get[CodexDB].getCodexCollection("ReportPortal")
    val start = System.currentTimeMillis
    // Values below 1 become 1 day; 30 days gives 30 × 86,400,000 = 2,592,000,000 ms, computed as
    // Long.
    val elapsedMs = math.max(1L, elapsedDays) * 24 * 60 * 60 * 1000

    val filter = codexFilter(start, "ts", elapsedMs)

    for {
      cltn  <- cltnT
      items <- cltn.findO(filter).toListL
      _     <- cleanBinaryStore(cxt, items)
      ret   <- codexClean(cxt, cltn, "ts", elapsedMs, start)
    }
    yield ret
  }

  def cleanBinaryStore(cxt: Builder.Context, items: List[ETLRecord]): Task[Unit] = {
    items match {
      case Nil => Task.unit
      case head :: tail =>
        // Each removal finishes before the next starts.
        cleanBinaryStore(head).flatMap(_ => cleanBinaryStore(cxt, tail))
    }
  }

  def cleanBinaryStore(item: ETLRecord): Task[Unit] = {
    // Needs both "store" and "contentId" as strings; if either is absent, the record is skipped.
    val optId =
      for {
        loc <- item.get[BsonString]("store").map(bs => LocationId(bs.getValue))
        cid <- item.get[BsonString]("contentId").map(bs => ContentId(bs.getValue))
      }
      yield BinaryStore.Id(loc, cid)

    optId.map {
      id =>
        (
          for {
            // An unknown location ends the chain quietly and nothing is removed.
            loc <- OptionT(binaryStore.location(id.locationId))
            _   <- OptionT(loc.remove(id.contentId).map(Some(_)))
          }
          yield ()
        ).value.void
    }.getOrElse(Task.unit)
  }
}
