/*
 * Keeps a set of comm id strings for one notebook, stored in the user data of the file's
 * underlying file, so each getOrInit call for the same file returns one shared instance. Null ids
 * are ignored, and adding an id twice keeps one copy.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.util.getOrCreateUserData

class CommStorage {
  private val mutableCommIds = mutableSetOf<String>()

  /**
   * Returns the live backing set without copying it, so readers see later adds, removes and
   * clears.
   */
  val commIds: Set<String>
    get() = mutableCommIds

  fun addCommId(id: String?) {
    if (id == null) return
    mutableCommIds.add(id)
  }

  fun removeCommId(id: String?) {
    if (id == null) return
    mutableCommIds.remove(id)
  }

  fun clear() {
    mutableCommIds.clear()
  }

  fun contains(commId: String): Boolean = commId in mutableCommIds

  companion object {
    private val KEY = Key.create<CommStorage>("COMM_STORAGE")

    fun getOrInit(file: BackedNotebookVirtualFile): CommStorage {
      return (file.file as UserDataHolderEx).getOrCreateUserData(KEY) {
        CommStorage()
      }
    }
  }
}
