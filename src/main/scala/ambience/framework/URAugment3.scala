/*
 * Runs URAugment2 first, then resolves the string ids in workgroups through wgInfo.lookup into a
 * sorted, comma-joined workgroupNames field.
 */
package ambience
package framework

import UserRoleInfo2.*
import api.WorkgroupsAPI

import org.mongodb.scala.bson.BsonString

import scala.jdk.CollectionConverters.*

object URAugment3:
  // Adds the sorted workgroup names; documents without workgroups get empty values
  def apply(
      ugInfo: Info,
      wgInfo: WorkgroupsAPI.Info,
  )(doc: org.mongodb.scala.bson.collection.immutable.Document): org.mongodb.scala.bson.collection.immutable.Document =
    val doc2 = URAugment2(ugInfo)(doc)

    doc2.get[org.bson.BsonArray]("workgroups").map(
      _.getValues.asScala.toList.collect {
        // Entries that are not strings are ignored.
        case v: org.bson.BsonString => WorkgroupsAPI.Id(v.getValue)
      },
    ) match
      case Some(wgs) =>
        doc2.updated(
          "workgroupNames" ->
            BsonString(wgs.flatMap(wgInfo.lookup.lift).map(_.value).sorted.mkString(", ")),
        )
      case None      =>
        doc2.updated(
          "workgroups" -> org.mongodb.scala.bson.BsonArray.fromIterable(Nil),
          "workgroupNames" -> BsonString(""),
        )
    end match

end URAugment3
