package com.alvator.api

import scala.language.implicitConversions

/** Audit records: who did what to which object in which component, and whether it worked. */
object AuditAPI {

  /** Receives every audit record (to the database, the "Audit" logger, or both). */
  trait AuditAppender {
    def append(access: AuditMessage): Unit
  }

  final case class AuditMessage(user: String, component: Component, action: Action)

  final case class Component(module: String, component: String)

  /** What an action was done to: one id or several. */
  sealed trait AuditObject

  object AuditObject {
    implicit def fromString(s: String): AuditObject = AuditId(s)
  }

  final case class AuditId(value: String) extends AuditObject
  final case class AuditIds(values: List[String]) extends AuditObject

  final case class Action(success: Boolean,
                          obj: AuditObject,
                          verb: String,
                          info: Option[String] = None,
                          extras: Map[String, String] = Map.empty)

  /** An action that succeeded. */
  object Success {
    def apply(obj: AuditObject, verb: String, info: Option[String] = None, extras: Map[String, String] = Map.empty): Action =
      Action(success = true, obj, verb, info, extras)

    /** One action on several objects. */
    def bulk(ids: List[String], verb: String, info: Option[String] = None): Action = apply(AuditIds(ids), verb, info)
  }

  /** An action that failed. */
  object Failure {
    def apply(obj: AuditObject, verb: String, info: Option[String] = None, extras: Map[String, String] = Map.empty): Action =
      Action(success = false, obj, verb, info, extras)
  }
}
