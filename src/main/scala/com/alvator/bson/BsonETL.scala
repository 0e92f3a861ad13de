package com.alvator.bson

import org.bson.{BsonArray, BsonBoolean, BsonDocument, BsonInt32, BsonInt64, BsonNull, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.annotation.targetName
import scala.jdk.CollectionConverters.*

/**
 * Dotted-path access to documents ("a.b.c"); a numeric segment indexes an array ("items.0.name"). Documents are
 * immutable: put, remove and deepMerge return new ones. ambience.bson.BsonETL and com.alvator.mongodb.BsonETL are
 * the same object under other names.
 */
trait BsonETLOps {

  def splitPath(path: String): List[String] = path.split('.').toList

  def get(doc: Document, path: String): Option[BsonValue] = get(doc, splitPath(path))

  /** The path as segments, for keys that hold dots themselves. */
  def get(doc: Document, path: List[String]): Option[BsonValue] = getIn(doc.toBsonDocument, path)

  def get(doc: BsonDocument, path: String): Option[BsonValue] = getIn(doc, splitPath(path))

  def get(doc: BsonDocument, path: List[String]): Option[BsonValue] = getIn(doc, path)

  @targetName("getCurried")
  def get(doc: Document)(path: String): Option[BsonValue] = get(doc, path)

  def getIn(value: BsonValue, path: List[String]): Option[BsonValue] = path match {
    case Nil => Some(value)
    case key :: rest => value match {
      case d: BsonDocument => Option(d.get(key)).flatMap(getIn(_, rest))
      case a: BsonArray    => index(key).filter(_ < a.size).flatMap(i => getIn(a.get(i), rest))
      case _               => None
    }
  }

  def getString(doc: Document, path: String): Option[BsonString] = get(doc, path).collect { case v: BsonString => v }

  def getBoolean(doc: Document, path: String): Option[BsonBoolean] = get(doc, path).collect { case v: BsonBoolean => v }

  @targetName("getBooleanCurried")
  def getBoolean(doc: Document)(path: String): Option[BsonBoolean] = getBoolean(doc, path)

  def getInt32(doc: Document, path: String): Option[BsonInt32] = get(doc, path).collect { case v: BsonInt32 => v }

  def getInt64(doc: Document, path: String): Option[BsonInt64] = get(doc, path).collect { case v: BsonInt64 => v }

  def getDocument(doc: Document, path: String): Option[BsonDocument] = get(doc, path).collect { case v: BsonDocument => v }

  /** The strings of an array; None unless the field is an array of strings only. */
  def getStringList(doc: Document, path: String): Option[List[BsonString]] = get(doc, path).collect {
    case a: BsonArray if a.getValues.asScala.forall(_.isString) => a.getValues.asScala.toList.map(_.asString)
  }

  /**
   * Sets the value at the path, making the documents on the way; a non-document on the way is replaced by one. An
   * array index past the end pads the array with nulls.
   */
  def put(doc: Document, path: String, value: BsonValue): Document =
    Document(putIn(doc.toBsonDocument, splitPath(path), value).asDocument)

  def putIn(target: BsonValue, path: List[String], value: BsonValue): BsonValue = path match {
    case Nil => value
    case key :: rest => target match {
      case a: BsonArray if index(key).isDefined =>
        val i = index(key).get
        val copy = new BsonArray(new java.util.ArrayList[BsonValue](a.getValues))
        while (copy.size <= i) copy.add(BsonNull.VALUE)
        copy.set(i, putIn(copy.get(i), rest, value))
        copy
      case d: BsonDocument =>
        val copy = shallowCopy(d)
        copy.put(key, putIn(Option(d.get(key)).getOrElse(new BsonDocument), rest, value))
        copy
      case _ => putIn(new BsonDocument, path, value)
    }
  }

  /** Removes the value at the path; a path that leads nowhere leaves the document as it is. */
  def remove(doc: Document, path: String): Document =
    Document(removeIn(doc.toBsonDocument, splitPath(path)).asDocument)

  def removeIn(target: BsonValue, path: List[String]): BsonValue = (path, target) match {
    case (key :: Nil, d: BsonDocument) if d.containsKey(key) =>
      val copy = shallowCopy(d); copy.remove(key); copy
    case (key :: Nil, a: BsonArray) if index(key).exists(_ < a.size) =>
      val copy = new BsonArray(new java.util.ArrayList[BsonValue](a.getValues)); copy.remove(index(key).get); copy
    case (key :: rest, d: BsonDocument) if rest.nonEmpty && d.containsKey(key) =>
      val copy = shallowCopy(d); copy.put(key, removeIn(d.get(key), rest)); copy
    case (key :: rest, a: BsonArray) if rest.nonEmpty && index(key).exists(_ < a.size) =>
      val i = index(key).get
      val copy = new BsonArray(new java.util.ArrayList[BsonValue](a.getValues)); copy.set(i, removeIn(a.get(i), rest)); copy
    case _ => target
  }

  /** b laid over a: where both hold a document under a key the two merge, otherwise b's value wins. */
  def deepMerge(a: Document, b: Document): Document = Document(mergeDocs(a.toBsonDocument, b.toBsonDocument))

  def mergeDocs(a: BsonDocument, b: BsonDocument): BsonDocument = {
    val out = shallowCopy(a)
    b.entrySet.asScala.foreach { e =>
      (Option(a.get(e.getKey)), e.getValue) match {
        case (Some(x: BsonDocument), y: BsonDocument) => out.put(e.getKey, mergeDocs(x, y))
        case (_, y)                                   => out.put(e.getKey, y)
      }
    }
    out
  }

  def shallowCopy(d: BsonDocument): BsonDocument = {
    val copy = new BsonDocument
    d.entrySet.asScala.foreach(e => copy.put(e.getKey, e.getValue))
    copy
  }

  private def index(key: String): Option[Int] = key.toIntOption.filter(_ >= 0)

  extension (doc: Document) {
    @targetName("putExtension")
    def put(path: String, value: BsonValue): Document = BsonETLOps.this.put(doc, path, value)
    @targetName("removeExtension")
    def remove(path: String): Document = BsonETLOps.this.remove(doc, path)
  }
}

object BsonETL extends BsonETLOps
