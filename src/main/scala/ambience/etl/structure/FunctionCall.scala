/*
 * Runs another chain as a function on each record. A chain counts as a function when it has a
 * FunctionSignature step. Up to five record fields are mapped onto the function's declared inputs,
 * and its outputs are mapped back and merged into the record. build decodes the step JSON into
 * Info, and run feeds each incoming record through the chain from cxt.buildChain. buildPanel and
 * savePanel supply the editing form: a function picker filled from the chain set, sorted by name,
 * plus one text field per declared input and output.
 */
package ambience
package etl
package structure

import bson.BsonETL._
import Builder.Context
import module.UserDB.User
import serverui.{PanelBuilder, PanelItem}
import PanelBuilder.{Context => PBContext}

import cats.implicits._
import com.alvator.arch.LogMessage.Error
import io.circe._, io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonNull

import panel.Panel

import FunctionSignature.FunctionInfo

object FunctionCall extends PanelBuilder {

  val NullValue = BsonNull()

  final case class Info(
    chainName:  String  = "",
    repeatOut:  Boolean = false,
    in0:        String  = "",
    in1:        String  = "",
    in2:        String  = "",
    in3:        String  = "",
    in4:        String  = "",
    out0:       String  = "",
    out1:       String  = "",
    out2:       String  = "",
    out3:       String  = "",
    out4:       String  = ""
  )

  /**
   * Defaults merged underneath the step JSON, so absent keys decode as empty strings or false
   * instead of failing.
   */
  val InfoJson = Info().asJson

  val stepType = ETLStepType("structure.FunctionCall")

  override def explain(step: ETLStep): Task[Option[String]] = Task.now {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Some {
      s"Call function <pre>(${info.chainName})</pre>" +
      s" with repeatOut <pre>${info.repeatOut}</pre><br>" +
      s"In: <pre>${
        List(info.in0, info.in1, info.in2, info.in3, info.in4).filter(_.nonEmpty).mkString(", ")
      }</pre><br>" +
      s"Out: <pre>${
        List(info.out0, info.out1, info.out2, info.out3, info.out4).filter(_.nonEmpty).mkString(", ")
      }</pre>"
    }
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // With deepMerge the step's own values win over the defaults, so decoding only fails on values
    // of the wrong type.
    val json = InfoJson deepMerge step.json
    json.as[Info].bimap(
      err => error(step, err),
      run(cxt)
    )
  }

  /**
   * The function lookup is done once, before any record flows. If it finds nothing, the stream
   * logs the error and then fails.
   */
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = getFunction(cxt, info) match {

    case Some(fn) =>

      from.flatMap { doc =>

        // The called chain is built again for every incoming record.
        cxt.buildChain(info.chainName) match {

          case Right(flow) =>

            val inDoc = buildIn(fn, info, doc)
            // With repeatOut, each output of the function yields its own merged record, so one
            // input can give zero or many.
            if (info.repeatOut) flow(Observable.now(inDoc)).map { out =>
              doc ++ buildOut(fn, info, out)
            }
            else {
              // Make the observable emit at least one (empty) document
              (flow(Observable.now(inDoc)) append ETLRecord()).take(1).map { out =>
                doc ++ buildOut(fn, info, out)
              }
            }

          case Left(err) =>
            val msg = s"Invalid chain: ${info.chainName} $err"
            Observable.fromTask(cxt.logT(Error(msg))).flatMap { _ =>
              Observable.raiseError(new RuntimeException(msg))
            }
        }
      }

    case None =>
      val msg = s"Function not found: ${info.chainName}"
      Observable.fromTask(cxt.logT(Error(msg))).flatMap { _ =>
        Observable.raiseError(new RuntimeException(msg))
      }
  }

  def getFunction(cxt: Context, info: Info): Option[FunctionInfo] = {
      for {
        chain <- cxt.getChain(info.chainName)
        fn    <- extractFunction(chain)
      }
      yield fn
  }

  /**
   * zip stops at the shorter list, so only the first five declared inputs are mapped. For example,
   * fn.in = [a, b] with in0 = "x" and in1 = "" gives {a: record.x, or null if missing; b: null}.
   */
  def buildIn(fn: FunctionInfo, info: Info, record: ETLRecord): ETLRecord = {
    val infoFields = List(info.in0, info.in1, info.in2, info.in3, info.in4)
    (fn.in zip infoFields).foldLeft(ETLRecord()){
      case (doc, (in, from)) =>
        val bv = if (from.nonEmpty) get(record, from).getOrElse(NullValue) else NullValue
        put(doc, in, bv)
    }
  }

  /**
   * Outputs with an empty target name are left out. Outputs missing from the function's result are
   * written as BsonNull.
   */
  def buildOut(fn: FunctionInfo, info: Info, record: ETLRecord): ETLRecord = {
    val infoFields = List(info.out0, info.out1, info.out2, info.out3, info.out4)
    (fn.out zip infoFields).foldLeft(ETLRecord()){
      case (doc, (out, to)) =>
        val bv = if (to.nonEmpty) get(record, out).getOrElse(NullValue) else NullValue
        if (to.nonEmpty) put(doc, to, bv) else doc
    }
  }

  def buildPanel(cxt: PBContext, step: ETLStep): Task[Panel] = {
    import Panel._
    val json = InfoJson deepMerge step.json
    val info = json.as[Info].toOption.getOrElse(Info())

    getFunctions(cxt.user, cxt.chainSetId).map { fnChoices =>

      val selChoices = fnChoices.map { fn => SelectChoice(fn.name, Json.fromString(fn.name)) }
      val chainNameField = PanelItem.select(
        "chainName", "Function Name", Json.fromString(info.chainName), selChoices, true
      )

      val repeatOutField = PanelItem.checkbox(
        "repeatOut", "Repeat Output", info.repeatOut
      )

      val currentFn = fnChoices.find(_.name == info.chainName)
      // Item ids in0, in1, … follow the input positions, which match the Info field names. Their
      // values are read from the raw step JSON.
      val inFields  = label("In Fields") :: currentFn.map(_.in).getOrElse(Nil).zipWithIndex.map((buildInPanelItem(step.json) _).tupled)
      val outFields = label("Out Fields") :: currentFn.map(_.out).getOrElse(Nil).zipWithIndex.map((buildOutPanelItem(step.json) _).tupled)
      Panel(chainNameField :: repeatOutField :: inFields ::: outFields)
    }
  }

  def label(text: String): Panel.Item =
    Panel.Item(Panel.Label, "", text, Panel.LabelSetup("").asJson)

  def buildInPanelItem(json: Json)(name: String, idx: Int): Panel.Item = buildPanelItem(json, name, s"in$idx")

  def buildOutPanelItem(json: Json)(name: String, idx: Int): Panel.Item = buildPanelItem(json, name, s"out$idx")

  def buildPanelItem(json: Json, name: String, id: String): Panel.Item = {
    // An absent or non-string value shows as an empty text field.
    val value = json.hcursor.downField(id).focus.flatMap(_.asString).getOrElse("")
    PanelItem.text(id, name, value)
  }

  def savePanel(cxt: PBContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // The stored JSON is re-encoded from Info, so keys that are not Info fields are dropped.
    val json = InfoJson deepMerge results
    json.as[Info].bimap(
      err  => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  def getFunctions(user: User, chainSetId: ChainSetId): Task[List[FunctionInfo]] = ChainSetLoader.getChainSet(user, chainSetId).map {
    // Chains without a FunctionSignature step are skipped. An unknown chain set gives an empty
    // list.
    case Some(chainSet) => chainSet.chains.values.flatMap(extractFunction).toList.sortBy(_.name)
    case _ => Nil
  }

  def extractFunction(chain: ETLChain): Option[FunctionInfo] = {
    // Only the first FunctionSignature step in the chain is used.
    chain.steps.find(_.stepType == FunctionSignature.stepType).map { fs =>
      FunctionSignature.getFunctionInfo(chain.name, fs.json)
    }
  }
}
