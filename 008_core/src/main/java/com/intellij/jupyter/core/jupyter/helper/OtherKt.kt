/*
 * Declares user-data keys: one holding a weak reference to an Editor, so the holder does not keep
 * the editor reachable, and one holding a BackedNotebookVirtualFile.
 */
@file:JvmName("OtherKt")

package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.lang.ref.WeakReference

/**
 * Readers must handle a cleared reference, because get() returns null once the editor is
 * collected.
 */
val JUPYTER_EDITOR_KEY = Key.create<WeakReference<Editor>>("JUPYTER_EDITOR_KEY")
val NOTEBOOK_VIRTUAL_FILE_KEY = Key.create<BackedNotebookVirtualFile>("NOTEBOOK_VIRTUAL_FILE_KEY")

