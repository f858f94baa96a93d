/*
 * Shows the source path and target directory above a text field holding the name. Every edit of
 * the field is copied into model.newName, and OK is enabled only while the name is not blank. The
 * caller reads model after the dialog closes.
 */
package com.intellij.jupyter.core.jupyter.remote.ui

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Asks under which name a file or directory is pasted into a target directory; the name starts as
 * the original one and is read from [model] after the dialog is closed with OK.
 */
class JupyterRfsCopyAskDialog(
  project: Project,
  @NlsSafe originalName: String,
  @NlsSafe private val originalPath: String,
  @NlsSafe private val targetDirectory: String,
) : DialogWrapper(project) {
  /**
   * Updated by nameChanged on each edit of nameField.
   */
  class Model(var newName: String)

  val model: Model = Model(originalName)

  /**
   * All three document callbacks feed nameChanged, so typing, deleting and attribute changes all
   * resync the model and the OK state.
   */
  private val nameField = JTextField(originalName).also { field ->
    field.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = nameChanged()
      override fun removeUpdate(e: DocumentEvent) = nameChanged()
      override fun changedUpdate(e: DocumentEvent) = nameChanged()
    })
  }

  /**
   * DialogWrapper.init() builds the panel through createCenterPanel, so nameField, declared above
   * this block, already exists when it runs.
   */
  init {
    title = JupyterRemoteBundle.message("Jupyter.remote.copy.dialog.title")
    init()
  }

  private fun nameChanged() {
    model.newName = nameField.text
    // Example: clearing the field or typing only spaces disables OK, while model.newName still
    // holds that blank text.
    okAction.isEnabled = nameField.text.isNotBlank()
  }

  override fun createCenterPanel(): JComponent {
    val panel = BorderLayoutPanel(0, 8)
    panel.add(JLabel(JupyterRemoteBundle.message("Jupyter.remote.copy.dialog.message", originalPath, targetDirectory)), BorderLayout.NORTH)
    panel.add(nameField, BorderLayout.CENTER)
    return panel
  }

  override fun getPreferredFocusedComponent(): JComponent = nameField
}
