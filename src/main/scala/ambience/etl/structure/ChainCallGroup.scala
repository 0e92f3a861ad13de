/*
 * Configures an ETL step that runs a named chain over the record stream, either across the whole
 * stream or once per run of consecutive records sharing a group field's value. The JSON step
 * settings decode into Info, which both build and the panel methods use. Grouping keeps a mutable
 * buffer and the last-seen group value local to each groupAndRun call, and sends each finished
 * group through the chain, tagging the results with that group's value.
 */
package ambience.etl.structure

import cats.implicits._
import org.mongodb.scala.bson.{BsonString, BsonValue}
import com.alvator.arch.LogMessage
import monix.reactive.Observable
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.subjects.PublishSubject
import scala.collection.mutable.ListBuffer
import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Helpers}
import ambience.panel.Panel

object ChainCallGroup extends PanelBuilder {

  final case class Info(chainName: String = "", group: String = "")

  val stepType = ETLStepType("structure.ChainCallGroup")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a BuildError; on success, run is partly applied, leaving a
    // function from input to output stream.
    step.json.as[Info].bimap(error(step), info => run(cxt)(info) _)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Settings that fail to decode fall back to Info(), so the panel opens with empty fields
    // instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Helpers.getChainChoices(cxt.user, cxt.chainSetId) map { chainChoices =>
      val chainName = PanelItem.select("chainName", "Chain Name", Json.fromString(info.chainName), chainChoices)
      val group = PanelItem.text("group", "Group Field", info.group)
      Panel(chainName :: group :: Nil)
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    cxt.buildChain(info.chainName) match {
      case Right(flow) =>
        // An empty group field means no grouping, so the chain sees the whole stream in one pass.
        if (info.group.isEmpty)
          flow(from)
        else
          groupAndRun(cxt, info, flow)(from)
      case Left(err) =>
        val msg = s"Invalid chain: ${info.chainName} $err"
        // The failure is logged first, then raised as a stream error.
        Observable.fromTask(cxt.logT(LogMessage.Error(msg))) flatMap { _ => Observable.raiseError(new RuntimeException(msg)) }
    }

  // Runs the flow once for each run of consecutive records sharing the same group field value,
  // tagging the flow's output with that value.
  def groupAndRun(cxt: Builder.Context, info: Info, flow: BsonFlow)(from: Observable[ETLRecord]): Observable[ETLRecord] = {

    val buffer = ListBuffer[ETLRecord]()

    // The starting value is a sentinel, so the first record normally counts as a group change;
    // with an empty buffer it is only buffered.
    var current: Option[BsonValue] = Some(BsonString("!UnlikelyStartingValue!"))

    def groupElem(doc: ETLRecord): Observable[ETLRecord] = {
      val groupValue = BsonETL.get(doc, info.group)

      if (current != groupValue) {

        val ret = if (buffer.nonEmpty) {
          // Captured before current is reassigned below, so the output is tagged with the finished
          // group's value, not the new one.
          val aug = augment(info.group, current) _
          val in = for {
            _ <- Observable.fromTask(cxt.logT(LogMessage.Debug(s"Sending group $current with ${buffer.size} records")))
            inDoc <- Observable.fromIterable(buffer.toList) // snapshot, since the buffer is cleared below
            // Per buffered element, the buffer is cleared and the triggering doc is appended, so
            // once the snapshot is consumed the buffer holds only that doc, which starts the next
            // group.
            _ = buffer.clear()
            delayedOut <- Observable(buffer += doc)
          } yield inDoc
          flow(in) map aug
        }
        else {
          buffer += doc
          Observable.empty
        }
        // A missing group field yields None, so those records form their own group and augment
        // leaves them untagged.
        current = groupValue
        ret
      }
      else {
        buffer += doc
        Observable.empty
      }
    }

    def flushLast(): Observable[ETLRecord] = {
      if (buffer.nonEmpty) {
        val aug = augment(info.group, current) _
        val in = for {
          _ <- Observable.fromTask(cxt.logT(LogMessage.Debug(s"Sending final group $current with ${buffer.size} records")))
          inDoc <- Observable.fromIterable(buffer.toList)
          _ = buffer.clear()
          delayedOut <- Observable(())
        } yield inDoc
        flow(in) map aug
      }
      else
        Observable.empty
    }

    // flatMap runs each inner stream to completion before taking the next record, so groups reach
    // the chain in order and the buffer is not touched concurrently.
    from.flatMap(groupElem) ++ flushLast()
  }

  def augment(field: String, value: Option[BsonValue])(doc: ETLRecord): ETLRecord =
    // With no value, the record passes through unchanged.
    value.map(BsonETL.put(doc, field, _)).getOrElse(doc)

  def groupAndRunObs(cxt: Builder.Context, info: Info, flow: BsonFlow)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    var current: Option[BsonValue] = Some(BsonString("!UnlikelyStartingValue!"))
    var subject: PublishSubject[ETLRecord] = PublishSubject()

    def groupElem(doc: ETLRecord): Observable[ETLRecord] = {
      val groupValue = BsonETL.get(doc, info.group)
      // On a new group, the previous subject is completed, a fresh subject is created, and the
      // chain is run on it; the returned stream emits that chain's output.
      if (current != groupValue) {
        current = groupValue
        for {
          _ <- Observable.fromTask(cxt.logT(LogMessage.Debug(s"New group $current")))
          _ = subject.onComplete()
          _ = subject = PublishSubject()
          out = flow(subject)
          _ = subject.onNext(doc)
          ret <- out
        } yield ret
      }
      else {
        for {
          _ <- Observable.fromTask(cxt.logT(LogMessage.Debug(s"Same group $current")))
          _ <- Observable(subject.onNext(doc))
          ret <- Observable.empty[ETLRecord]
        } yield ret
      }
    }

    def flushLast(): Observable[ETLRecord] = {
      subject.onComplete()
      for {
        _ <- Observable.fromTask(cxt.logT(LogMessage.Debug(s"Final closing")))
        ret <- Observable.empty[ETLRecord]
      } yield ret
    }

    from.flatMap(groupElem) ++ flushLast()
  }
}
