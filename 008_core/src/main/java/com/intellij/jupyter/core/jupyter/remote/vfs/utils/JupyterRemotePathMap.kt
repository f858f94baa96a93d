/*
 * Stores values keyed by remote path in a sorted map, with every access guarded by one lock so
 * threads see consistent reads and writes. Besides plain lookups and updates, it lists the entries
 * exactly one level below a path by scanning the sorted map forward from that path.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.utils

import com.intellij.notebooks.core.remote.JupyterRemotePath
import java.util.SortedMap
import java.util.TreeMap

class JupyterRemotePathMap<V: Any>() {
  private val delegate: SortedMap<JupyterRemotePath, V> = TreeMap()
  private val mutex = Any()

  fun clear() {
    synchronized(mutex) { delegate.clear() }
  }

  fun putIfAbsent(key: JupyterRemotePath, value: V): V? {
    return synchronized(mutex) { delegate.putIfAbsent(key, value) }
  }

  fun getOrPut(key: JupyterRemotePath, valueSetter: () -> V): V {
    return synchronized(mutex) { delegate.getOrPut(key, valueSetter) }
  }

  operator fun get(key: JupyterRemotePath): V? {
    return synchronized(mutex) { delegate[key] }
  }

  operator fun set(key: JupyterRemotePath, value: V): V? {
    return synchronized(mutex) { delegate.put(key, value) }
  }

  fun remove(key: JupyterRemotePath): V? {
    return synchronized(mutex) { delegate.remove(key) }
  }

  fun remove(key: JupyterRemotePath, value: V) {
    return synchronized(mutex) { delegate.remove(key, value) }
  }

  fun removeAll(condition: (JupyterRemotePath) -> Boolean): Boolean {
    // Removing through the key-set view also drops the matching values from the map.
    return synchronized(mutex) { delegate.keys.removeIf(condition) }
  }

  operator fun contains(key: JupyterRemotePath): Boolean {
    // Values can't be null (V: Any), so a non-null lookup means the key is present.
    return synchronized(mutex) { delegate[key] != null }
  }

  // Walks the sorted entries starting at the key and keeps only its immediate children
  fun directKeysOf(key: JupyterRemotePath): List<JupyterRemotePath> =
    synchronized(mutex) {
      delegate.tailMap(key).entries.asSequence().takeWhile {
        // Stops at the first shorter path. This assumes the path ordering keeps a path's
        // descendants right after it.
        it.key.fullPathParts.size >= key.fullPathParts.size
      }.filter {
        // With a key of 2 parts, a child of 3 parts is kept, and a grandchild of 4 parts is
        // dropped.
        key.isParentForOrEqual(it.key) && key.fullPathParts.size + 1 == it.key.fullPathParts.size
      }.mapTo(ArrayList()) { it.key }
    }

  /**
   * Same walk as directKeysOf, but it collects the values.
   */
  fun directValuesOf(key: JupyterRemotePath): List<V> =
    synchronized(mutex) {
      delegate.tailMap(key).entries.asSequence().takeWhile {
        it.key.fullPathParts.size >= key.fullPathParts.size
      }.filter {
        key.isParentForOrEqual(it.key) && key.fullPathParts.size + 1 == it.key.fullPathParts.size
      }.mapTo(ArrayList()) { it.value }
    }
}
