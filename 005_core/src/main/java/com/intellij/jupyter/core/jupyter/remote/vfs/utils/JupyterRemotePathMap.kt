/*
 * Every operation, including the child scans, runs while holding a single lock, so callers see
 * each call as atomic.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.utils

import com.intellij.notebooks.core.remote.JupyterRemotePath
import java.util.SortedMap
import java.util.TreeMap

/**
 * Map with [JupyterRemotePath] keys.
 *
 * It's backed by a [TreeMap], so direct children of a path are found by scanning the tail map starting at that path.
 *
 * This class is thread-safe.
 */
class JupyterRemotePathMap<V : Any> {
  private val delegate: SortedMap<JupyterRemotePath, V> = TreeMap()
  private val mutex = Any()

  fun clear(): Unit = synchronized(mutex) {
    delegate.clear()
  }

  fun putIfAbsent(key: JupyterRemotePath, value: V): V? = synchronized(mutex) {
    delegate.putIfAbsent(key, value)
  }

  /**
   * valueSetter runs while the lock is held, so concurrent callers for one missing key get the
   * same stored value.
   */
  fun getOrPut(key: JupyterRemotePath, valueSetter: () -> V): V = synchronized(mutex) {
    delegate.getOrPut(key, valueSetter)
  }

  operator fun get(key: JupyterRemotePath): V? = synchronized(mutex) {
    delegate[key]
  }

  operator fun set(key: JupyterRemotePath, value: V) = synchronized(mutex) {
    delegate.put(key, value)
  }

  fun remove(key: JupyterRemotePath) = synchronized(mutex) {
    delegate.remove(key)
  }

  /**
   * Removes the entry only when the key currently maps to a value equal to value.
   */
  fun remove(key: JupyterRemotePath, value: V): Unit = synchronized(mutex) {
    delegate.remove(key, value)
  }

  fun removeAll(condition: (JupyterRemotePath) -> Boolean) = synchronized(mutex) {
    delegate.keys.removeIf(condition)
  }

  /**
   * V : Any rules out stored nulls, so a null lookup means the key is absent.
   */
  fun contains(key: JupyterRemotePath): Boolean = synchronized(mutex) {
    delegate[key] != null
  }

  /**
   * Walks entries from key onward, stops at the first entry with fewer parts than key, and keeps
   * paths under key with exactly one more part: for a 2-part key, a 3-part child is kept and a
   * 4-part grandchild is skipped.
   */
  fun directKeysOf(key: JupyterRemotePath): List<JupyterRemotePath> = synchronized(mutex) {
    delegate.tailMap(key).entries.asSequence()
      .takeWhile { (path, _) -> path.fullPathParts.size >= key.fullPathParts.size }
      .filter { (path, _) -> key.isParentForOrEqual(path) && key.fullPathParts.size + 1 == path.fullPathParts.size }
      .mapTo(mutableListOf()) { (path, _) -> path }
  }

  /**
   * Same scan as directKeysOf, returning the values instead of the keys.
   */
  fun directValuesOf(key: JupyterRemotePath): List<V> = synchronized(mutex) {
    delegate.tailMap(key).entries.asSequence()
      .takeWhile { (path, _) -> path.fullPathParts.size >= key.fullPathParts.size }
      .filter { (path, _) -> key.isParentForOrEqual(path) && key.fullPathParts.size + 1 == path.fullPathParts.size }
      .mapTo(mutableListOf()) { (_, value) -> value }
  }
}
