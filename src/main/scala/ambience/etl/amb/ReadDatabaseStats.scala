/*
 * Provides an ETL step that adds MongoDB collStats output to records flowing through a pipeline.
 * build decodes the step's JSON into Info and returns a flow backed by run, while buildPanel and
 * savePanel round-trip Info through a single database select field. run checks the user's
 * privilege, resolves the database with getDatabase, and emits every incoming record once per
 * collection, merged with that collection's stats.
 */
package ambience
package etl
package amb

import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.*
import monix.reactive.*
import org.mongodb.scala.{Observable => _, *}
import org.mongodb.scala.bson.*
import framework.*
import serverui.*
import panel.Panel
import panel.Panel.SelectChoice
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.impl.Import.given
import com.alvator.mongodb.MongoDB

object ReadDatabaseStats extends PanelBuilder:

    val stepType = ETLStepType("amb.ReadDatabaseStats")

    final case class Info(database: String = "")

    /**
     * The lazy value is computed once, on first use, so pool names added after that do not appear;
     * the first three entries are the special names getDatabase maps to built-in databases.
     */
    lazy val Choices: List[SelectChoice] =
        ("" :: "-logs" :: "-temp" :: MongoDBConnectionPool.getPoolNames().toList.sorted)
          .map(name => SelectChoice(name, Json.fromString(name)))

    def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
        step.json.as[Info] match
            case Left(err) => Left(error(step, err))
            case Right(info) => Right(from => run(cxt)(info)(from))

    def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
        // A step whose JSON fails to decode still opens, showing an empty database choice.
        val info = step.json.as[Info].toOption.getOrElse(Info())

        val databaseField = PanelItem.select(
            "database",
            "Database Name",
            Json.fromString(info.database),
            Choices
        )

        Task:
            Panel(List(databaseField))

    def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
    : Task[Either[String, ETLStep]] =
        Task:
            results.as[Info] match
                case Left(err) => Left(err.message)
                case Right(info) => Right(step.copy(json = info.asJson))

    // Appends the collStats result of every collection in the database to each incoming record
    def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
        // Without the privilege, an error is logged and the flow emits no records.
        if cxt.user.privileges.contains("mod-lifecycle") then
            for
                // The collection list is fetched again for each incoming record, so 2 records and
                // 3 collections yield 6 outputs; if the database is missing, nothing is emitted.
                db <- getDatabase(cxt, info.database)
                doc <- from
                cltn <- Observable.fromReactivePublisher(db.listCollectionNames())
                ret <- Observable.fromReactivePublisher(db.runCommand(ETLRecord("collStats" -> BsonString(cltn))))
                result <- Observable.now(doc ++ ret)
            yield result
        else
            Observable.fromTask(cxt.logT(LogMessage.Error(s"User ${cxt.user.name} does not have mod-lifecycle privilege"))).ignoreElements

    def getDatabase(cxt: Builder.Context, name: String): Observable[MongoDatabase] =
        given MongoDB = Elixir.get[MongoDB]

        name match
            case ""      => Some(summon[MongoDB].database)
            case "-logs" => Some(summon[MongoDB].logs)
            case "-temp" => Some(summon[MongoDB].temp)
            // An unknown pool name gives None, which logs an error and ends with an empty stream.
            case _       => MongoDBConnectionPool.getPool(name)
        match
            case Some(db) => Observable.now(db)
            case None => Observable.fromTask(cxt.logT(LogMessage.Error(s"Database $name not found"))).ignoreElements
