package com.alvator.arch

/** The tags of a repository item. */
final case class Tags(values: Set[Tag]) {
  def withTag(t: Tag): Tags = Tags(values + t)
}

object Tags {
  val empty: Tags = Tags(Set.empty)
}
