package com.alvator.chore.sax

import java.io.{IOException, InputStream}

import scala.xml.{Elem, XML}

import ambience.etl.chore.ChoreFileObject
import com.alvator.arch.ARM
import com.alvator.chore.model._

/**
 * Reads a chore job file (XML):
 * {{{
 * <job name="nightly">
 *   <parameter key="who" enabled="true">ops</parameter>
 *   <Command>{"jsonClass":"CleanTempCommand"}</Command>
 *   <SendMail enabled="true"><to>${who}@example.com</to><subject>Done</subject><text>All clean</text>
 *     <attachment>/reports/out.pdf</attachment></SendMail>
 *   <RenderReport><report name="/sales.rml"><parameter key="year">2024</parameter></report>
 *     <target name="out"><parameter key="mime-type">application/pdf</parameter></target></RenderReport>
 *   <Parallel><Echo>one</Echo><Echo>two</Echo></Parallel>
 *   <OnFailure><Echo>failed</Echo></OnFailure>
 * </job>
 * }}}
 * Each element other than `parameter` is a task named by its type (RunJob's runnables); `enabled="false"` turns
 * it off. Composite types (Job, Parallel, OnFailure, Loop, FileLoop, DataLoop) hold tasks; other tasks take their
 * attributes and simple child elements as settings, their own text as body.
 */
object JobBuilder {
  val CompositeTypes: Set[String] = Set("Job", "Parallel", "OnFailure", "Loop", "FileLoop", "DataLoop")

  def build(in: InputStream): Job = build(XML.load(in))

  def build(e: Elem): Job = {
    val job = new Job(e.attribute("name").map(_.text).getOrElse(""))
    fill(job, e)
    job.setEnabled(enabled(e))
    job
  }

  private def enabled(e: Elem): Boolean = !e.attribute("enabled").exists(_.text.trim == "false")

  private def children(e: Elem): Seq[Elem] = e.child.collect { case c: Elem => c }

  private def parameters(p: Parameters, e: Elem): Unit =
    children(e).filter(_.label == "parameter").foreach { c =>
      val key = c.attribute("key").orElse(c.attribute("name")).map(_.text).getOrElse("")
      p.addParameter(new Parameter(key, c.attribute("value").map(_.text).getOrElse(c.text), enabled(c)))
    }

  private def fill(c: CompositeTask, e: Elem): Unit = {
    c match { case p: Parameters => parameters(p, e); case _ => }
    e.attributes.asAttrMap.foreach { case (k, v) => c.setProperty(k, v) }
    children(e).filter(_.label != "parameter").foreach(t => c.addTask(task(t)))
  }

  private def task(e: Elem): Task = {
    val t: Task = e.label match {
      case "Job"                            => build(e)
      case l if CompositeTypes.contains(l)  => val c = new CompositeTask(l); fill(c, e); c
      case "RenderReport"                   => new RenderReport(identifier(e, "report"), identifier(e, "target"))
      case "SendMail"                       =>
        val m = new SendMail
        children(e).filter(_.label == "attachment").foreach(a => m.addAttachment(new Attachment(a.text.trim)))
        m
      case "Action"                         => new Action
      case "Command"                        => new Command
      case l                                => new Task(l)
    }
    t match {
      case _: CompositeTask =>
      case _ =>
        e.attributes.asAttrMap.foreach { case (k, v) => t.setProperty(k, v) }
        val simple = children(e).filter(c => c.child.forall(!_.isInstanceOf[Elem]))
        simple.foreach(c => t.setProperty(c.label, c.text.trim))
        t.setText(if (simple.nonEmpty && simple.exists(_.label == "text")) t.property("text") else e.child.filterNot(_.isInstanceOf[Elem]).map(_.text).mkString.trim)
    }
    t.setEnabled(enabled(e))
    t
  }

  private def identifier(e: Elem, label: String): Identifier = {
    val c = children(e).find(_.label == label)
    val id = new Identifier(c.flatMap(_.attribute("name")).map(_.text).getOrElse(""))
    c.foreach(parameters(id, _))
    id
  }
}

/** Loads the job of a chore file. */
object JobLoader {
  @throws[IOException]
  def readJob(fo: ChoreFileObject): Job =
    try ARM.run(arm => JobBuilder.build(arm.manage(fo.getInputStream)))
    catch { case ex: org.xml.sax.SAXException => throw new IOException(s"Can't read job ${fo.getPath}: ${ex.getMessage}", ex) }
}
