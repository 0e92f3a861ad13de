package ambience.etl.mail

import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import jakarta.mail.{Folder, Session, Store}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

import java.util.Properties

/** For each record, one record a folder of the IMAP mailbox: name, fullName and messageCount. */
object IMAPFolderList extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("mail.IMAPFolderList")

  /** An IMAP mailbox: its server, login, and (for the reader) the folder. */
  case class Info(host: String = "127.0.0.1", port: Int = 143, ssl: Boolean = false, user: String = "",
                  password: String = "", folder: String = "INBOX")

  val InfoJson: Json = Info().asJson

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

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => _.flatMap { _ =>
      store(info).flatMap { s =>
        Observable.fromIterable(s.getDefaultFolder.list("*").toList.map { f =>
          val count = if (f.getType & Folder.HOLDS_MESSAGES) != 0 then f.getMessageCount else 0
          ETLRecord("name" -> f.getName, "fullName" -> f.getFullName, "messageCount" -> BsonInt32(count))
        })
      }
    })

  def items(info: Info): List[Panel.Item] = List(
    PanelItem.text("host", "Host", info.host), PanelItem.integer("port", "Port", info.port),
    PanelItem.checkbox("ssl", "SSL", info.ssl), PanelItem.text("user", "User", info.user),
    PanelItem.password("password", "Password", info.password))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    Task(Panel(items(InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info()))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(InfoJson.deepMerge(results).as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
