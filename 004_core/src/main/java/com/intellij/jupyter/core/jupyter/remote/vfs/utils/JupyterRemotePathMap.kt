/*
 * Sorted map keyed by remote paths in which every operation holds one lock around a TreeMap; the
 * child lookups scan forward from the parent key with tailMap and stop at the first entry with
 * fewer path parts than the parent.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.utils

import com.intellij.notebooks.core.remote.JupyterRemotePath

import java.util.SortedMap
import java.util.TreeMap

class JupyterRemotePathMap<V : Any> {
  private val delegate: SortedMap<JupyterRemotePath, V> = TreeMap()
  private val mutex: Any = Any()

  fun clear() = synchronized(mutex) {
    delegate.clear()
  }

  fun putIfAbsent(key: JupyterRemotePath, value: V): V? = synchronized(mutex) {
    delegate.putIfAbsent(key, value)
  }

  fun getOrPut(key: JupyterRemotePath, valueSetter: () -> V): V = synchronized(mutex) {
    delegate.getOrPut(key, valueSetter)
  }

  operator fun get(key: JupyterRemotePath): V? = synchronized(mutex) {
    delegate[key]
  }

  operator fun set(key: JupyterRemotePath, value: V): V? = synchronized(mutex) {
    delegate.put(key, value)
  }

  fun remove(key: JupyterRemotePath): V? = synchronized(mutex) {
    delegate.remove(key)
  }

  /**
   * Removes only when the key currently maps to this exact value; the Boolean result is discarded.
   */
  fun remove(key: JupyterRemotePath, value: V): Unit = synchronized(mutex) {
    delegate.remove(key, value)
  }

  fun removeAll(condition: (JupyterRemotePath) -> Boolean) = synchronized(mutex) {
    delegate.keys.removeIf(condition)
  }

  /**
   * Since V is non-null, a null lookup means the key is absent.
   */
  operator fun contains(key: JupyterRemotePath) = synchronized(mutex) {
    delegate[key] != null
  }

  // Direct children are exactly one path part deeper than the parent key.
  fun directKeysOf(key: JupyterRemotePath) = synchronized(mutex) {
    // The lock is held while the sequence runs, and toList copies the result so callers never
    // iterate the map outside the lock; for a parent with 2 parts only keys under it with 3 parts
    // are kept.
    delegate.tailMap(key).asSequence()
      .takeWhile { it.key.fullPathParts.size >= key.fullPathParts.size }
      .filter { key.isParentForOrEqual(it.key) && key.fullPathParts.size + 1 == it.key.fullPathParts.size }
      .map { it.key }
      .toList()
  }

  /**
   * Same scan as directKeysOf, returning the mapped values in key order instead of the keys.
   */
  fun directValuesOf(key: JupyterRemotePath) = synchronized(mutex) {
    delegate.tailMap(key).asSequence()
      .takeWhile { it.key.fullPathParts.size >= key.fullPathParts.size }
      .filter { key.isParentForOrEqual(it.key) && key.fullPathParts.size + 1 == it.key.fullPathParts.size }
      .map { it.value }
      .toList()
  }
}
