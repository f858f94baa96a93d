// Stand-in for the host's concurrent map keyed by cell pointers: a value per notebook cell, cleared on dispose (its owner registers it).
package com.intellij.notebooks.visualization

import com.intellij.openapi.Disposable
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

class NotebookIntervalPointerConcurrentMap<V : Any>(messageBus: MessageBus, parentDisposable: Disposable) : Disposable {
  private val map = ConcurrentHashMap<NotebookIntervalPointer, V>()

  operator fun get(pointer: NotebookIntervalPointer): V? = map[pointer]
  operator fun set(pointer: NotebookIntervalPointer, value: V) { map[pointer] = value }
  fun remove(pointer: NotebookIntervalPointer): V? = map.remove(pointer)
  /** The value of the cell that now has this ordinal. */
  operator fun get(ordinal: Int): V? = map.entries.firstOrNull { it.key.get()?.ordinal == ordinal }?.value
  val all: List<Pair<NotebookIntervalPointer, V>> get() = map.entries.map { it.key to it.value }
  val allIntervals: List<NotebookIntervalPointer> get() = map.keys.toList()
  fun clear() = map.clear()

  override fun dispose() = map.clear()
}
