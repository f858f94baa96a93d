/*
 * Shows a rename dialog for a remote node, with one editor text field that starts with the node's
 * current name. Each change to the document re-runs validation. The Rename button is enabled only
 * when the name differs from the old one and the remote file system accepts it. Confirming starts
 * the suspend callback in the background with the typed text and closes the dialog at once,
 * without waiting for the result. The title depends on the node's kind, and only Cancel and Rename
 * buttons are shown.
 */
package com.intellij.jupyter.core.jupyter.remote.ui

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteFileNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNotLoadedNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.refactoring.ui.RefactoringDialog
import com.intellij.ui.EditorTextField
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel

class JupyterRemoteFileRenameDialog(
  project: Project,
  private val node: JupyterRemoteNode,
  private val callback: suspend (newName: String) -> Unit
) : RefactoringDialog(project, false) {
  private var renameAction: Action? = null

  /**
   * The node's value is cast to String, so a non-String value makes construction fail.
   */
  private val oldName = node.value as String
  /**
   * This reads the field on every access, so validation always sees the current text.
   */
  private val newName: String get() = inputText.text

  private val inputText: EditorTextField = EditorTextField(oldName).also {
    it.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        validateButtons()
      }
    })
    // Calling addNotify makes the field build its editor now, so the selection below can take
    // effect.
    it.addNotify()
    // Preselect the name without its extension
    val selIndex = oldName.substringBeforeLast(".").length
    it.editor?.selectionModel?.setSelection(0, selIndex)
    it.editor?.caretModel?.moveToOffset(selIndex)
  }

  init {
    title = titleText
    validateButtons()
    init()
  }

  override fun createCenterPanel(): Nothing? = null

  /**
   * The callback runs asynchronously after the dialog closes, so the callback itself must report
   * any errors.
   */
  override fun doAction() {
    launchBackground { callback(inputText.text) }
    close(0)
  }

  override fun createNorthPanel(): JComponent {
    val label = JLabel(JupyterRemoteBundle.message("Jupyter.remote.refactoring.renaming.to", oldName))
    val panel = BorderLayoutPanel(0, 8)
    panel.add(label, BorderLayout.NORTH)
    panel.add(inputText, BorderLayout.CENTER)
    return panel
  }

  override fun getPreferredFocusedComponent(): EditorTextField {
    return inputText
  }

  protected override fun createDefaultActions() {
    super.createDefaultActions()
    renameAction = RenameAction()
  }

  protected override fun createActions(): Array<Action?> {
    // Only Cancel and Rename appear, in that order.
    return arrayOf<Action?>(cancelAction, renameAction)
  }

  override fun hasHelpAction(): Boolean {
    return false
  }

  fun doRenameAction() {
    doAction()
  }

  protected override fun validateButtons() {
    super.validateButtons()
    // renameAction is null until createDefaultActions runs, hence the safe call.
    renameAction?.setEnabled(areButtonsValid())
  }

  override fun areButtonsValid(): Boolean {
    // Keeping "a.ipynb" unchanged leaves Rename disabled even though the name is valid.
    return newName != oldName && JupyterRemoteFileSystem.getInstance().isValidName(newName)
  }

  inner class RenameAction : AbstractAction(JupyterRemoteBundle.message("Jupyter.remote.refactoring.rename")) {
    init {
      // Marking this as the default action makes it the dialog's default button.
      putValue(DEFAULT_ACTION, true)
    }

    override fun actionPerformed(e: ActionEvent?) {
      doRenameAction()
    }
  }

  private val titleText: @NlsContexts.DialogTitle String
    get() = when (node) {
      is JupyterRemoteFileNode -> {
        // A null fileName throws here. A name of the Jupyter file type gets the notebook title.
        val isNotebook = FileTypeManager.getInstance().getFileTypeByFileName(node.fileName!!) == JupyterFileType
        if (isNotebook) JupyterRemoteBundle.message("Jupyter.remote.refactoring.rename.notebook")
        else JupyterRemoteBundle.message("Jupyter.remote.refactoring.rename.file")
      }
      is JupyterRemoteDirectoryNode -> JupyterRemoteBundle.message("Jupyter.remote.refactoring.rename.directory")
      is JupyterRemoteLoadingNode -> error("Renaming a loading node.")
      is JupyterRemoteNotLoadedNode -> error("Renaming a not inited node.")
    }
}
