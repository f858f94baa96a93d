/*
 * Shows a rename dialog for a node in the remote Jupyter project view, with one text field preset
 * to the node's current name. Each edit of the field runs validation again, and the Rename action
 * is enabled only when the new name differs from the old one and the remote file system accepts
 * it. Confirming passes the typed name to the supplied suspend callback on a background coroutine
 * and closes the dialog at once, without waiting for the rename to finish.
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
import com.intellij.openapi.ui.DialogWrapper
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

import org.jetbrains.annotations.Nls

internal class JupyterRemoteFileRenameDialog(project: Project,
                                             private val node: JupyterRemoteNode,
                                             private val callback: suspend (String) -> Unit) : RefactoringDialog(project, false) {
  /**
   * Set in createDefaultActions and returned by createActions as the dialog's confirm button;
   * validateButtons reaches it through a safe call because it is nullable.
   */
  private var renameAction: Action? = null
  private val oldName = node.value
  private val inputText: EditorTextField = EditorTextField(oldName).apply {
    addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        validateButtons()
      }
    })
    // Forces the editor to be created now, because the field's editor stays null until it is added
    // to a component, and the selection below needs it.
    addNotify()
    // Preselect the name without its extension
    val selectionEndIndex = oldName.substringBeforeLast(".").length
    editor?.selectionModel?.setSelection(0, selectionEndIndex)
    editor?.caretModel?.moveToOffset(selectionEndIndex)
  }

  private val newName: String get() = inputText.text

  /**
   * Validation runs once before init(), so Rename starts disabled while the field still holds the
   * old name.
   */
  init {
    title = getTitleText()
    validateButtons()
    init()
  }

  /**
   * Returning null leaves the whole layout to createNorthPanel.
   */
  override fun createCenterPanel(): Nothing? {
    return null
  }

  /**
   * The callback runs as a background coroutine, and the dialog closes immediately with exit code
   * 0, so any rename error is reported by the callback and not here.
   */
  override fun doAction() {
    launchBackground { callback(inputText.text) }
    close(0)
  }

  override fun createNorthPanel(): JComponent {
    val label = JLabel(JupyterRemoteBundle.message("Jupyter.remote.refactoring.renaming.to", oldName))
    return BorderLayoutPanel(0, 8).apply {
      add(label, BorderLayout.NORTH)
      add(inputText, BorderLayout.CENTER)
    }
  }

  override fun getPreferredFocusedComponent() = inputText

  override fun createDefaultActions() {
    super.createDefaultActions()
    renameAction = RenameAction()
  }

  /**
   * Only Cancel and Rename are shown, in that order.
   */
  override fun createActions(): Array<Action?> {
    return arrayOf(cancelAction, renameAction)
  }

  override fun hasHelpAction() = false

  fun doRenameAction() {
    doAction()
  }

  override fun validateButtons() {
    super.validateButtons()
    // Keeps the custom Rename action in step with the same check the base dialog uses for its own
    // buttons.
    renameAction?.isEnabled = areButtonsValid()
  }

  /**
   * For example, leaving the name unchanged keeps Rename disabled even though that name is valid.
   */
  override fun areButtonsValid(): Boolean = newName != oldName && JupyterRemoteFileSystem.instance.isValidName(newName)

  inner class RenameAction : AbstractAction(JupyterRemoteBundle.message("Jupyter.remote.refactoring.rename")) {
    init {
      // Marks Rename as the default button, so Enter in the dialog triggers it.
      putValue(DialogWrapper.DEFAULT_ACTION, true)
    }

    override fun actionPerformed(e: ActionEvent?) {
      doRenameAction()
    }
  }

  @NlsContexts.DialogTitle
  private fun getTitleText(): @Nls String {
    // Picks the title from the node kind; loading and not-loaded nodes throw IllegalStateException
    // instead of getting a title.
    return when (node) {
      is JupyterRemoteFileNode -> if (FileTypeManager.getInstance().getFileTypeByFileName(node.fileName!!) == JupyterFileType) {
        JupyterRemoteBundle.message("Jupyter.remote.refactoring.rename.notebook")
      }
      else {
        JupyterRemoteBundle.message("Jupyter.remote.refactoring.rename.file")
      }
      is JupyterRemoteDirectoryNode -> JupyterRemoteBundle.message("Jupyter.remote.refactoring.rename.directory")
      is JupyterRemoteLoadingNode -> error("Renaming a loading node.")
      is JupyterRemoteNotLoadedNode -> error("Renaming a not inited node.")
    }
  }
}
