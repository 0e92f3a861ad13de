/*
 * Holds an instance's name with its job engines, each parsed from a Mongo document into a name and
 * a list of job types.
 */
package ambience.queuemonitor

import scala.jdk.CollectionConverters._

import org.mongodb.scala.bson.collection.immutable.Document

final case class InstanceInfo(name: String, jobEngines: List[JobEngineInfo])

object JobEngineInfo {
  def apply(d: Document): Option[JobEngineInfo] =
    for {
      name <- d.get[org.bson.BsonString]("name").map(_.getValue)
      jtypes <-
        d.get[org.bson.BsonArray]("jobTypes")
          .map(_.asScala.flatMap(v => if (v.isString) Some(v.asString.getValue) else None).toList)
    } yield JobEngineInfo(name, jtypes)
}

final case class JobEngineInfo(name: String, types: List[String])
