package com.alvator.arch

import java.util.{LinkedHashMap as JLinkedHashMap, Map as JMap}

/** A thread-safe map of at most maxSize entries; the least recently used one goes first. */
final class LRUCache[K, V](maxSize: Int) {
  private val map = new JLinkedHashMap[K, V](16, 0.75f, true) {
    override def removeEldestEntry(eldest: JMap.Entry[K, V]): Boolean = size > maxSize
  }

  def get(k: K): Option[V] = synchronized(Option(map.get(k)))

  def put(k: K, v: V): Unit = synchronized(map.put(k, v))
}
