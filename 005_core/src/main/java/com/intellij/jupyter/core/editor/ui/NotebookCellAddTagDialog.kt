/*
 * Shows a modal dialog with a completing text field where the user types a tag for the cell at
 * cellIndex, then adds it through JupyterTagsService. The OK button is disabled while the field is
 * empty, both when the dialog opens and after each edit. Each way of closing reports a usage event
 * with the source, either as tag added or as cancel.
 */
package com.intellij.jupyter.core.editor.ui

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterFusAddTagResult
import com.intellij.jupyter.core.fus.JupyterFusAddTagSource
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsService
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.textCompletion.TextFieldWithCompletion

import javax.swing.BorderFactory
import javax.swing.JComponent

import org.jetbrains.annotations.ApiStatus

/**
 * Dialog to enter cell tag.
 */
@ApiStatus.Internal
class NotebookCellAddTagDialog(
  project: Project,
  private val editor: Editor,
  private val cellIndex: Int,
  private val source: JupyterFusAddTagSource,
) : DialogWrapper(project) {
  /**
   * Suggestions come from NotebookCellTagCompletionProvider for this editor, and the field starts
   * empty.
   */
  private val textField = TextFieldWithCompletion(
    project,
    NotebookCellTagCompletionProvider(editor),
    "",
    true,
    true,
    false,
  ).apply {
    // Checks OK availability on every edit, so clearing the field disables OK again.
    addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        val document = event.document
        val text = document.text
        val length = text.length
        val okButtonActive = length > 0
        setOKActionEnabled(okButtonActive)
      }
    })
    setPlaceholder(JupyterBundle.message("jupyter.action.cell.add.tag.dialog.text.field.placeholder"))
    setShowPlaceholderWhenFocused(true)
    border = BorderFactory.createEmptyBorder(6, 0, 8, 0)
    // Sets the width to fit 35 asterisks in the field's font, so it does not depend on the entered
    // text.
    setPreferredWidth(getFontMetrics(font).stringWidth("*".repeat(35)))
  }

  /**
   * Empty text adds nothing, records no event and leaves the dialog open. Text is used as typed,
   * so an entry made only of spaces counts as non-empty.
   */
  override fun doOKAction() {
    val isTextEmpty = textField.text.isEmpty()
    if (isTextEmpty) return
    JupyterTagsService.getInstance().addTagToCell(editor, cellIndex, JupyterTag(textField.text))
    JupyterFeaturesCollector.onAddTagDialogClosed(source, JupyterFusAddTagResult.TAG_ADDED)
    close(OK_EXIT_CODE)
  }

  override fun doCancelAction() {
    JupyterFeaturesCollector.onAddTagDialogClosed(source, JupyterFusAddTagResult.CANCEL)
    super.doCancelAction()
  }

  init {
    // super.init calls createCenterPanel, which works because textField is declared above and so
    // is initialized before this block runs.
    super.init()
    title = JupyterBundle.message("jupyter.action.cell.add.tag.dialog.title")
    setOKButtonText(JupyterBundle.message("jupyter.action.cell.add.tag.dialog.ok.text"))
    setOKActionEnabled(textField.text.isNotEmpty())
    // Gives the text field focus when the dialog opens.
    myPreferredFocusedComponent = textField
  }

  override fun createCenterPanel(): JComponent = textField
}
