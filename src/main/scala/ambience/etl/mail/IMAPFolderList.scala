package ambience.etl.mail

import ambience.etl.*
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import io.circe.generic.semiauto.deriveCodec
import jakarta.mail.{Folder, Session, Store}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

import java.util.Properties

/** For each record, one record a folder of the IMAP mailbox: name, fullName and messageCount. */
object IMAPFolderList extends InfoStep[IMAPFolderList.Info](IMAPFolderList.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType("mail.IMAPFolderList")

  /** An IMAP mailbox: its server, login, and (for the reader) the folder. */
  case class Info(host: String = "127.0.0.1", port: Int = 143, ssl: Boolean = false, user: String = "",
                  password: String = "", folder: String = "INBOX")

  /** A connected store for the stream, closed when it ends. */
  def store(info: Info): Observable[Store] =
    Observable.resource(Task {
      val protocol = if info.ssl then "imaps" else "imap"
      val props = new Properties()
      props.put(s"mail.$protocol.connectiontimeout", "30000")
      props.put(s"mail.$protocol.timeout", "30000")
      val s = Session.getInstance(props).getStore(protocol)
      s.connect(info.host, info.port, info.user, info.password)
      s
    })(s => Task(s.close()))

  def flow(cxt: Builder.Context, info: Info): BsonFlow = _.flatMap { _ =>
    store(info).flatMap { s =>
      Observable.fromIterable(s.getDefaultFolder.list("*").toList.map { f =>
        val count = if (f.getType & Folder.HOLDS_MESSAGES) != 0 then f.getMessageCount else 0
        ETLRecord("name" -> f.getName, "fullName" -> f.getFullName, "messageCount" -> BsonInt32(count))
      })
    }
  }

  def items(info: Info): List[Panel.Item] = List(
    PanelItem.text("host", "Host", info.host), PanelItem.integer("port", "Port", info.port),
    PanelItem.checkbox("ssl", "SSL", info.ssl), PanelItem.text("user", "User", info.user),
    PanelItem.password("password", "Password", info.password))
