/*
 * Extension properties that let action code read notebook-related values from an AnActionEvent.
 * Most forward to helpers of the same name on the event's data context, and a few read standard
 * CommonDataKeys entries directly. Every getter is evaluated anew on each access, and the nullable
 * ones yield null when the context lacks the value.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.awt.Component
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile

val AnActionEvent.notebookPsiFile: NotebookPsiFile?
  get() = dataContext.getNotebookPsiFile()

val AnActionEvent.contextComponent: Component?
  get() = dataContext.getContextComponent()

val AnActionEvent.notebookFile: BackedNotebookVirtualFile?
  get() = dataContext.getJupyterNotebookFile()

/**
 * psiFile and virtualFiles read the event's data by key directly instead of going through a data
 * context helper.
 */
val AnActionEvent.psiFile: PsiFile?
  get() = getData(CommonDataKeys.PSI_FILE)

/**
 * This goes through the context helper and keeps the plain Editor type, while getEditorEx below
 * reads CommonDataKeys.EDITOR and narrows it.
 */
val AnActionEvent.editor: Editor?
  get() = dataContext.getEditor()

val AnActionEvent.virtualFiles: Array<VirtualFile>?
  get() = getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)

val AnActionEvent.inJupyterFile: Boolean
  get() = dataContext.getInJupyterFile()

val AnActionEvent.isCommandModeActionActive: Boolean
  get() = dataContext.isCommandModeActionActive()

/** The event's editor when it is an EditorEx, else null. */
fun AnActionEvent.getEditorEx(): com.intellij.openapi.editor.ex.EditorEx? = getData(CommonDataKeys.EDITOR) as? com.intellij.openapi.editor.ex.EditorEx

/** The context's editor when it is an EditorEx, else null. */
fun com.intellij.openapi.actionSystem.DataContext.getEditorEx(): com.intellij.openapi.editor.ex.EditorEx? = getData(CommonDataKeys.EDITOR) as? com.intellij.openapi.editor.ex.EditorEx
