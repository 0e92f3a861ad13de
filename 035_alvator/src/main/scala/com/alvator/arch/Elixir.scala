package com.alvator.arch

import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * The registry of the program's services. A registered class is built once, on its first `get`, its constructor
 * parameters filled by type from the registry; a registered instance is handed out as it is. `get` on a type that
 * was never registered throws.
 */
object Elixir {

  trait OnShutdown {
    def onShutdown(): Unit
  }

  private sealed trait Entry
  private final case class Instance(value: Any) extends Entry
  private final case class Impl(cls: Class[?]) extends Entry

  private val entries = mutable.Map.empty[Class[?], Entry]
  private val built = mutable.LinkedHashMap.empty[Class[?], Any]

  def register[A](implicit a: ClassTag[A]): Unit = put(a.runtimeClass, Impl(a.runtimeClass))

  def register[A, B <: A](implicit a: ClassTag[A], b: ClassTag[B]): Unit = put(a.runtimeClass, Impl(b.runtimeClass))

  def register[A](cls: Class[? <: A])(implicit a: ClassTag[A]): Unit = put(a.runtimeClass, Impl(cls))

  def register[A](iface: Class[A], impl: Class[? <: A]): Unit = put(iface, Impl(impl))

  def registerInstance[A](value: A)(implicit a: ClassTag[A]): Unit = put(a.runtimeClass, Instance(value))

  def get[A](implicit a: ClassTag[A]): A = get(a.runtimeClass.asInstanceOf[Class[A]])

  def get[A](cls: Class[A]): A = synchronized {
    entries.get(cls) match {
      case Some(Instance(value)) => value.asInstanceOf[A]
      case Some(Impl(impl))      => built.getOrElse(impl, build(impl)).asInstanceOf[A]
      case None                  => throw new NoSuchElementException(s"Elixir: nothing registered for ${cls.getName}")
    }
  }

  /** Runs onShutdown on the instances that implement OnShutdown, the latest first, and forgets everything. */
  def shutdown(): Unit = {
    val all = synchronized {
      val instances = (built.values ++ entries.values.collect { case Instance(v) => v }).toList.distinct.reverse
      built.clear()
      entries.clear()
      instances
    }
    all.foreach {
      case s: OnShutdown => s.onShutdown()
      case _             =>
    }
  }

  private def put(key: Class[?], entry: Entry): Unit = synchronized {
    entries.put(key, entry)
  }

  private def build(impl: Class[?]): Any = {
    val ctor = impl.getConstructors.maxByOption(_.getParameterCount).getOrElse(
      throw new IllegalStateException(s"Elixir: ${impl.getName} has no public constructor"))
    val args = ctor.getParameterTypes.map(p => get(p).asInstanceOf[AnyRef])
    val instance = ctor.newInstance(args*)
    built.put(impl, instance)
    instance
  }
}
