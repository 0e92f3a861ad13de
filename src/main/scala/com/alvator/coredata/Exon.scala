package com.alvator.coredata

/** A tree of plain values (JSON plus timestamps, decimals and binary); ExonToJson writes it as extended JSON. */
object Exon {
  sealed trait EValue
  case object ENull extends EValue
  final case class EString(value: String) extends EValue
  final case class EBoolean(value: Boolean) extends EValue
  final case class EInt(value: Int) extends EValue
  final case class ELong(value: Long) extends EValue
  final case class EDouble(value: Double) extends EValue
  final case class EDecimal(value: BigDecimal) extends EValue
  final case class ETimestamp(value: Long) extends EValue
  final case class EBinary(value: Array[Byte]) extends EValue
  final case class EList(values: Seq[EValue]) extends EValue
  /** Fields in order. */
  final case class EObject(value: Iterable[(String, EValue)]) extends EValue
}
