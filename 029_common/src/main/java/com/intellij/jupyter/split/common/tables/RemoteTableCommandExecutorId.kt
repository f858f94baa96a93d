/*
 * Serializable ID of a project, an editor and an optional cell ordinal, from which a table command
 * executor is rebuilt. The editor is resolved first, since the notebook file and the cell pointer
 * both come from it.
 */
package com.intellij.jupyter.split.common.tables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.tables.JupyterTableCommandExecutor
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditor
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProject
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import kotlinx.serialization.Serializable

@Serializable
data class RemoteTableCommandExecutorId(val projectId: ProjectId, val editorId: EditorId, val ordinal: Int?) {
  fun toCommandExecutor(): JupyterTableCommandExecutor {
    val editor = editorId.findEditor()
    // Throws NullPointerException when the editor has no virtual file or its file is not a backed
    // notebook file.
    val file = editor.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }!!
    // A null ordinal skips the lookup and passes a null mapper.
    val mapper = ordinal?.let { NotebookIntervalPointerFactory.get(editor).getForOrdinalIfExists(it) }
    return JupyterTableCommandExecutor(projectId.findProject(), file, mapper, editor)
  }
}
