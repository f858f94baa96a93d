/*
 * Keeps at most one session per notebook file, with the file as the key. Lookups, membership
 * checks and snapshots share the read lock. Put, putIfAbsent and remove take the write lock, so
 * each change is atomic with respect to readers.
 */
package com.intellij.jupyter.core.executor.kernel.session.impl

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Map of notebook files to their sessions, guarded by a read-write lock.
 */
class JupyterNotebookSessionsStore {
  private val lock = ReentrantReadWriteLock()
  private val map = mutableMapOf<BackedNotebookVirtualFile, JupyterNotebookSession>()

  operator fun get(file: BackedNotebookVirtualFile): JupyterNotebookSession? {
    return lock.read { map[file] }
  }

  fun put(file: BackedNotebookVirtualFile, value: JupyterNotebookSession): JupyterNotebookSession? {
    return lock.write { map.put(file, value) }
  }

  fun putIfAbsent(file: BackedNotebookVirtualFile, value: JupyterNotebookSession): JupyterNotebookSession {
    // getOrPut runs under the write lock, so the check and the insert form one step: when two
    // callers race, the second gets back the first caller's session, not its own value.
    return lock.write { map.getOrPut(file) { value } }
  }

  fun remove(file: BackedNotebookVirtualFile): JupyterNotebookSession? {
    return lock.write { map.remove(file) }
  }

  fun all(): List<Pair<BackedNotebookVirtualFile, JupyterNotebookSession>> {
    // Entries are copied into a new list while the read lock is held, so callers can iterate
    // without the lock and never see later changes.
    return lock.read { map.map { (k, v) -> k to v } }
  }

  operator fun contains(file: BackedNotebookVirtualFile): Boolean = lock.read { map.containsKey(file) }
}
