package com.alvator.mongodb

import org.bson.conversions.Bson

/** Projection, sort, skip and limit of a RichMongoCollection find (mongo Projections/Sorts values). */
final case class FindOptions(
  projection: Option[Bson] = None,
  sort: Option[Bson] = None,
  skip: Option[Int] = None,
  limit: Option[Int] = None
)

object FindOptions {
  def sorts(sort: Bson): FindOptions = FindOptions(sort = Some(sort))
  def projections(projection: Bson): FindOptions = FindOptions(projection = Some(projection))
}
