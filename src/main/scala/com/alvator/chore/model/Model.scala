package com.alvator.chore.model

import java.util.{ArrayList => JList, Iterator => JIterator, List => JavaList}

/**
 * A chore job as its file holds it (com.alvator.chore.sax.JobBuilder): a Job is a composite of tasks, each of a
 * type (the element name) that RunJob maps to its runnable; a task's settings are its attributes and the text of
 * its simple child elements (`property`), its body text is `getText`.
 */
class Task(typeName: String) {
  private var enabled = true
  private val properties = scala.collection.mutable.LinkedHashMap.empty[String, String]
  private var text = ""

  def isEnabled: Boolean = enabled
  def setEnabled(b: Boolean): Unit = enabled = b
  def getTypeName: String = typeName
  def getText: String = text
  def setText(s: String): Unit = text = s
  /** A setting of the task, "" when absent. */
  def property(name: String): String = properties.getOrElse(name, "")
  def setProperty(name: String, value: String): Unit = properties.update(name, value)
  def propertyNames: List[String] = properties.keys.toList
}

class CompositeTask(typeName: String) extends Task(typeName) {
  private val tasks = new JList[Task]()
  def addTask(t: Task): Unit = tasks.add(t)
  def getTaskIterator: JIterator[Task] = tasks.iterator
}

/** A key and value, substituted when used; disabled ones are left out. */
class Parameter(key: String, private var value: String, enabled: Boolean = true) {
  def isEnabled: Boolean = enabled
  def getKey: String = key
  def getValue: String = value
  def setValue(v: String): Unit = value = v
}

trait Parameters {
  private val parameters = new JList[Parameter]()
  def addParameter(p: Parameter): Unit = parameters.add(p)
  def getParameterIterator: JIterator[Parameter] = parameters.iterator
  def getParameterList: JavaList[Parameter] = parameters
}

class Job(name: String) extends CompositeTask("Job") with Parameters {
  def getName: String = name
}

/** A named thing (report, target) with its parameters. */
class Identifier(private var name: String) extends Parameters {
  def getName: String = name
  def setName(n: String): Unit = name = n
}

/** JSON text of an ActionImplementation. */
class Action extends Task("Action")
/** JSON text of a CommandImplementation. */
class Command extends Task("Command")

class RenderReport(report: Identifier, target: Identifier) extends Task("RenderReport") {
  def getReport: Identifier = report
  def getTarget: Identifier = target
}

class Attachment(filePath: String) {
  def getFilePath: String = filePath
}

/** Recipients are comma lists; the text is the body. */
class SendMail extends Task("SendMail") {
  private val attachments = new JList[Attachment]()
  def getTo: String = property("to")
  def getCc: String = property("cc")
  def getBcc: String = property("bcc")
  def getSubject: String = property("subject")
  def addAttachment(a: Attachment): Unit = attachments.add(a)
  def getAttachmentList: JavaList[Attachment] = attachments
}
