/*
 * Groups the four web store writer steps into one category and registers their builders. It also
 * reads a record's "bytes" field as binary data.
 */
package ambience.etl.webstore

import java.nio.charset.StandardCharsets.UTF_8

import ambience.etl.{ETLNodeCategory, ETLRecord, ETLStepCategory, Flow, StepBuilderRegistry}
import ambience.etl.serverui.PanelBuilder
import monix.reactive.Observable
import org.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.BsonBinary

object WebStoreCategory extends ETLNodeCategory {

  lazy val all: List[PanelBuilder] =
    List(SecureWebStoreWriter, SecureWebStoreFieldWriter,
      WebStoreWriter, WebStoreFieldWriter)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.webstore", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

  def getBytes: Flow[ETLRecord, BsonBinary] =
    // A record without usable bytes yields no element, so it is dropped rather than failing the
    // stream.
    _.flatMap(doc => Observable.fromIterable(getBytes(doc)))

  def getBytes(doc: ETLRecord): Option[BsonBinary] =
    doc.get[BsonValue]("bytes") match {
      case Some(bin: BsonBinary) => Some(bin)
      // Strings are encoded as UTF-8, so "héllo" becomes six bytes.
      case Some(bs: BsonString) => Some(BsonBinary(bs.getValue.getBytes(UTF_8)))
      case _ => None
    }
}
