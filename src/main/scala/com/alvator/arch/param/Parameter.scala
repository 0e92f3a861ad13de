package com.alvator.arch.param

import scala.util.Try

/**
 * A report parameter: its type is "" (text), "password", "integer", "number", "date", "time", "timestamp",
 * "textarea[:rows]", "choice(a,b,...)" or "lookup(ds,field[,key=value...])".
 */
final case class Parameter(name: String, paramType: String, defaultValue: String)

/** Parameters gathered from several templates, each name once (the first wins). */
final case class ParameterSet(ps: Seq[Parameter]) {
  val parameters: Seq[Parameter] = ps.distinctBy(_.name)
}

/** Where a lookup parameter takes its choices: the values of field in data source ds, run with params. */
final case class LookupInfo(ds: String, field: String, params: Map[String, String] = Map.empty)

object ParameterHelper {

  /** "choice(a, b ,c)" gives a, b, c. */
  def getChoices(paramType: String): Seq[String] =
    args("choice", paramType).getOrElse(Nil)

  /** "lookup(ds, field, k=v, ...)" gives LookupInfo(ds, field, Map(k -> v)); throws if malformed. */
  def getLookup(paramType: String): LookupInfo =
    args("lookup", paramType) match {
      case Some(ds :: field :: params) if ds.nonEmpty && field.nonEmpty =>
        LookupInfo(ds, field, params.map { p =>
          p.split("=", 2) match {
            case Array(k, v) => k.trim -> v.trim
            case _           => throw new IllegalArgumentException(s"Lookup parameter without '=': $p in $paramType")
          }
        }.toMap)
      case _ => throw new IllegalArgumentException(s"Not a lookup(ds, field, ...): $paramType")
    }

  private def args(kind: String, paramType: String): Option[List[String]] = {
    val t = paramType.trim
    if (t.startsWith(kind + "(") && t.endsWith(")"))
      Some(t.substring(kind.length + 1, t.length - 1).split(",").toList.map(_.trim).filter(_.nonEmpty))
    else None
  }
}
