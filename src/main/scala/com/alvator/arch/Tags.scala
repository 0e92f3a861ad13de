package com.alvator.arch

final case class TagsDiff(removed: Tags, added: Tags) {

  /**
   * Joins each side's values with commas, e.g. "removed: a,b added: c".
   */
  override def toString: String =
    "removed: " + removed.values.mkString(",") + " added: " + added.values.mkString(",")
}

final case class Tag(owner: Option[String], value: String) {

  override def toString: String = owner match {
    // An owned tag prints its owner in brackets first, e.g. Tag(Some("x"), "y") gives "[x]y".
    case Some(o) => s"[$o]$value"
    case None    => value
  }
}
