/*
 * Defines a closed set of event kinds, the payload record for each kind, and handler wrappers that
 * pair a typed callback with its kind. Each handler exposes its EventType, so code holding a
 * handler can tell which payload its callback accepts without inspecting the function.
 */
package com.alvator.vdom
object Event {

  sealed trait EventType 
  object EventType {
    case object Click  extends EventType
    case object Input  extends EventType
    case object Change extends EventType
    case object MouseDown extends EventType
    case object Focus extends EventType
  }

  /**
   * Being sealed, matches over EventInfo can be checked for exhaustiveness by the compiler across
   * the five payload classes.
   */
  sealed trait EventInfo
  final case class ClickEvent(path: List[Int],
    target: Any,
    shiftKey: Boolean,
    ctrlKey: Boolean,
  ) extends EventInfo
  final case class InputEvent(path: List[Int], newValue: String) extends EventInfo
  final case class ChangeEvent(path: List[Int], newValue: String) extends EventInfo
  final case class MouseDownEvent(
    path: List[Int],
    target: Any,
    shiftKey: Boolean,
    ctrlKey: Boolean,
  ) extends EventInfo
  final case class FocusEvent(path: List[Int], on: Boolean) extends EventInfo

  /**
   * Each subclass fixes eventType to exactly one constant matching the payload type of its fn.
   */
  sealed trait EventHandler { def eventType : EventType }
  final case class ClickEventHandler (fn: ClickEvent  => Unit) extends EventHandler {
      val eventType = EventType.Click
  }
  final case class InputEventHandler (fn: InputEvent  => Unit) extends EventHandler {
      val eventType = EventType.Input
  }
  final case class ChangeEventHandler(fn: ChangeEvent => Unit) extends EventHandler {
      val eventType = EventType.Change
  }

  final case class MouseDownEventHandler(fn: MouseDownEvent => Unit) extends EventHandler {
      val eventType = EventType.MouseDown
  }
  final case class FocusEventHandler (fn: FocusEvent  => Unit) extends EventHandler {
      val eventType = EventType.Focus
  }
}
