/*
 * A panel placed on a notebook cell that hosts the source selection action and the variable-name
 * popup, and also accepts files dropped onto it. During a drag, the panel is highlighted only when
 * a dragged file is a regular file whose extension a table data drop handler accepts for this
 * notebook. On drop, the first such file becomes the cell's file info through an undoable change,
 * along with the path and document of the editor's file.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDNativeTarget
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.ui.SteadyUIPanel
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.awt.Cursor
import java.awt.FlowLayout
import java.io.File
import java.nio.file.Path

internal class JupyterDnDToolbarPanel(private val editor: EditorImpl, cell: EditorCell) : SteadyUIPanel(DndToolBarPanelUI(editor)),
                                                                                         DnDNativeTarget {
  /**
   * The cell is resolved once, by the editor cell's ordinal at construction, and the panel keeps
   * using that cell.
   */
  private val notebookCell = editor.notebookFile.notebook.getCell(cell.interval.ordinal)
  private val variableName = JupyterDataInputVariableName(notebookCell, editor.notebookFile.notebook.language)

  init {
    val group = DefaultActionGroup(
      JupyterDataInputSelectPopupAction(editor, notebookCell),
      JupyterDataInputVariablePopup(editor, variableName, JupyterDataInputVariableName.nameGenerator)
    )
    val toolbar = ActionManager.getInstance().createActionToolbar("EditorTab", group, true)
    isOpaque = false
    layout = FlowLayout(FlowLayout.LEFT, 0, 0)
    toolbar.component.apply {
      isOpaque = false
      cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
      border = null
    }
    // Targets the editor's content so the toolbar actions get the editor's data context.
    toolbar.targetComponent = editor.contentComponent
    add(toolbar.component)
  }

  override fun drop(event: DnDEvent) {
    // Files that do not qualify are skipped. If none qualifies, or there is no project, the drop
    // changes nothing.
    val targetFile = extractFilesFromDnDEvent(event).firstNotNullOfOrNull { f -> f.getDndFilePathOrNull() } ?: return
    val project = editor.project ?: return
    val cellOldPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath()
    val cellOldBuffer = editor.document
    notebookCell.setFileInfoUndoable(targetFile, project, cellOldPath, cellOldBuffer)
    revalidate()
  }

  /**
   * Returns null for anything that is not a regular file, when the editor has no notebook file, or
   * when no handler accepts the extension.
   */
  private fun File.getDndFilePathOrNull(): Path? {
    if (!isFile) return null
    editor.notebookFileOrNull?.let { TableDataFileDropHandler.findApplicable(it.notebook, extension) } ?: return null
    return toPath()
  }

  /**
   * Returns true without highlighting when no dragged file qualifies. Otherwise it draws a
   * rectangle, allows the drop and returns false.
   */
  override fun update(event: DnDEvent): Boolean {
    val files = extractFilesFromDnDEvent(event).filter { it.getDndFilePathOrNull() != null }
    if (files.isEmpty()) return true
    event.setHighlighting(this, DnDEvent.DropTargetHighlightingType.RECTANGLE)
    event.isDropPossible = true
    return false
  }
}
