/*
 * Marks a Jupyter editor as initialized with a boolean in its user data, which
 * isJupyterInitialized reads back.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

object JupyterEditorInitializationFlag {

  fun install(editor: Editor) {
    // Throws IllegalArgumentException for non-Jupyter editors, so only Jupyter editors get the
    // flag.
    require(editor.isJupyter)
    editor.putUserData(IS_INITIALIZED, true)
  }

}

private val IS_INITIALIZED: Key<Boolean> = Key.create(JupyterEditorInitializationFlag::class.java.name)

val Editor.isJupyterInitialized: Boolean
  get() = getUserData(IS_INITIALIZED) == true
