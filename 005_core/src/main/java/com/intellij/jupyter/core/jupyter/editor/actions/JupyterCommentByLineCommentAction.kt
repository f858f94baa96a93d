/*
 * Comments lines in notebook files, and passes the event to the standard action when the file is
 * not a notebook. In command mode it puts a temporary caret at the start of each line of the
 * selected code intervals, skipping each interval's first line. It then runs the standard action
 * once inside a write command, so all those lines are toggled together, and removes the extra
 * carets. In edit mode it pairs each caret with a pointer to its cell before commenting, then
 * passes those pairs to a batch caret operation afterwards.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.codeInsight.generation.actions.CommentByLineCommentAction
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.jupyter.helper.inJupyterFile
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.getCell
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Caret
import com.intellij.util.containers.addIfNotNull
import com.intellij.jupyter.core.jupyter.helper.getSelectedIntervals

class JupyterCommentByLineCommentAction : CommentByLineCommentAction() {
  override fun actionPerformed(e: AnActionEvent) {
    WriteIntentReadAction.run {
      if (!e.inJupyterFile) {
        super.actionPerformed(e)
        return@run
      }

      if (JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)) {
        handleInCommandMode(e)
      }
      else {
        // The pairs are built before the edit because commenting shifts text. With no notebook
        // editor in the context, the standard action runs unchanged.
        e.dataContext.getJupyterEditor()?.let { editor ->
          val oldCaretsAndIntervalPointers = editor.caretModel.allCarets.map { caret ->
            caret to NotebookIntervalPointerFactory.get(editor).create(editor.getCell(caret.logicalPosition.line))
          }
          try {
            super.actionPerformed(e)
          }
          finally {
            // This runs in finally, so the carets are handled even if the comment action throws.
            editor.caretModel.runBatchCaretOperation(JupyterCellModificationUtilRunWithStickingCaretsToIntervalsClosure(oldCaretsAndIntervalPointers))
          }
        } ?: super.actionPerformed(e)
      }
    }
  }

  private fun handleInCommandMode(e: AnActionEvent) {
    val jupyterEditor = e.dataContext.getJupyterEditor() ?: return
    val selectedIntervals = e.dataContext.getSelectedIntervals() ?: return

    val caretModel = jupyterEditor.caretModel
    val document = jupyterEditor.document
    val temporaryCarets = arrayListOf<Caret>()

    WriteCommandAction.runWriteCommandAction(
      jupyterEditor.project, "JupyterCommentByLineCommentAction", null, Runnable {
        caretModel.runBatchCaretOperation {
          try {
            for (interval in selectedIntervals) {
              if (interval.type == NotebookCellLines.CellType.CODE) {
                // The interval's first line is skipped. Every other line gets a caret at its start
                // offset.
                for (line in interval.lines.drop(1)) {
                  val offset = document.getLineStartOffset(line)
                  val position = jupyterEditor.offsetToLogicalPosition(offset)
                  // addCaret can return null when no caret is added, so only carets that were
                  // really created are tracked for removal.
                  temporaryCarets.addIfNotNull(caretModel.addCaret(position, false))
                }
              }
            }

            super.actionPerformed(e)
          }
          finally {
            for (caret in temporaryCarets) {
              caretModel.removeCaret(caret)
            }
            // Any remaining secondary carets are dropped too, which leaves only the primary caret.
            caretModel.removeSecondaryCarets()
          }
        }
      })
  }
}
