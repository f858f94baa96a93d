/*
 * Keeps notebook runtime settings per file in a plain map guarded by a read-write lock, so lookups
 * share the read lock while every change takes the exclusive write lock. clear also disposes the
 * sessions held by entries that implement WithSession before dropping all entries.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class NotebookRuntimeStore {
  private val lock = ReentrantReadWriteLock()
  private val map: MutableMap<VirtualFile, JupyterNotebookRuntimeSettings> = mutableMapOf()

  fun get(file: VirtualFile): JupyterNotebookRuntimeSettings? = lock.read { map[file] }

  fun put(file: VirtualFile, value: JupyterNotebookRuntimeSettings): JupyterNotebookRuntimeSettings? = lock.write {
    map.put(file, value)
  }

  fun putIfAbsent(file: VirtualFile, value: JupyterNotebookRuntimeSettings): JupyterNotebookRuntimeSettings {
    // getOrPut returns the value already stored when one exists, so the caller gets the stored
    // settings rather than the argument; the write lock makes the check and the insert one step.
    return lock.write { map.getOrPut(file) { value } }
  }

  fun remove(file: VirtualFile): JupyterNotebookRuntimeSettings? = lock.write {
    map.remove(file)
  }

  fun all(): List<Pair<VirtualFile, JupyterNotebookRuntimeSettings>> = lock.read {
    // The list is built while the read lock is held, so later puts or removes never change it.
    map.entries.map { it.key to it.value }   // snapshot
  }

  fun contains(file: VirtualFile): Boolean = lock.read { file in map }

  fun clear() = lock.write {
    for (runtime in map.values) {
      when (runtime) {
        is WithSession -> {
          // Entries without a session are skipped, and a session that is already disposed is not
          // disposed again.
          val session = runtime.session ?: continue
          if (!Disposer.isDisposed(session)) {
            Disposer.dispose(session)
          }
        }
        else -> {}
      }
    }
    map.clear()
  }
}
