/*
 * Shows a modal dialog with a tag-completing text field and adds the entered text as a tag on the
 * cell at cellIndex. A document listener keeps OK disabled while the field is empty. OK and Cancel
 * both report the outcome together with the source that opened the dialog.
 */
package com.intellij.jupyter.core.editor.ui

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterFusAddTagResult
import com.intellij.jupyter.core.fus.JupyterFusAddTagSource
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterTagsService
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.textCompletion.TextFieldWithCompletion
import javax.swing.BorderFactory
import javax.swing.JComponent
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class NotebookCellAddTagDialog(project : Project, private val editor: Editor, private val cellIndex: Int, private val source: JupyterFusAddTagSource) : DialogWrapper(project) {

  /**
   * Declared before the init block so it is already initialized when init() builds the center
   * panel from it.
   */
  private val textField: TextFieldWithCompletion = TextFieldWithCompletion(project, NotebookCellTagCompletionProvider(editor), "", true, true, false).apply {
    addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        val text = event.document.text
        val okButtonActive = text.isNotEmpty()
        this@NotebookCellAddTagDialog.isOKActionEnabled = okButtonActive
      }
    })
    placeholder = JupyterBundle.message("jupyter.action.cell.add.tag.dialog.text.field.placeholder")
    setShowPlaceholderWhenFocused(true)
    border = BorderFactory.createEmptyBorder(6, 0, 8, 0)
    // Sized to fit about 35 asterisks in the field's own font.
    preferredWidth = getFontMetrics(this.font).stringWidth("*".repeat(35))
  }

  init {
    init()
    title = JupyterBundle.message("jupyter.action.cell.add.tag.dialog.title")
    setOKButtonText(JupyterBundle.message("jupyter.action.cell.add.tag.dialog.ok.text"))
    // Sets the initial OK state, since the listener only reacts to later edits.
    isOKActionEnabled = (textField.text.isNotEmpty())
    myPreferredFocusedComponent = textField
  }

  override fun doOKAction() {
    // Guards against adding an empty tag even if OK is triggered while the field is blank.
    if (textField.text.isEmpty())
      return
    JupyterTagsService.getInstance().addTagToCell(editor, cellIndex, JupyterTag(textField.text))
    JupyterFeaturesCollector.onAddTagDialogClosed(source, JupyterFusAddTagResult.TAG_ADDED)
    // Closes directly with the OK exit code after recording TAG_ADDED.
    close(OK_EXIT_CODE)
  }

  override fun doCancelAction() {
    // Records CANCEL before the base class closes the dialog.
    JupyterFeaturesCollector.onAddTagDialogClosed(source, JupyterFusAddTagResult.CANCEL)
    super.doCancelAction()
  }

  override fun createCenterPanel(): JComponent = textField

}
