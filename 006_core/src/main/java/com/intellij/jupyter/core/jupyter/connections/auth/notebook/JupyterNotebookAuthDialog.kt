/*
 * Modal dialog that asks for the password or token of a Jupyter server at the given location and
 * offers to remember it. The form is built by createCenterPanel during init(), which must run
 * before passwordOrToken is read. The remember choice follows the checkbox and is stored as the
 * global default when OK is pressed.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.intellij.credentialStore.OneTimeString
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected

import javax.swing.JComponent
import javax.swing.JPasswordField

class JupyterNotebookAuthDialog(
  project: Project?,
  location: JupyterConnectionParameters.Location,
) : DialogWrapper(project) {
  /**
   * Declared before the init block, so it is set before init() builds the panel that displays it.
   */
  private val urlString: String =
    JupyterNoteAuthUtils.uriOfUnmanagedNotebookServer(location).toASCIIString()

  private lateinit var passwordOrTokenField: JPasswordField
  var rememberPasswordOrToken: Boolean = PasswordSafe.instance.isRememberPasswordByDefault
    private set
  /**
   * Each read wraps the field's current characters in a new OneTimeString.
   */
  val passwordOrToken: OneTimeString
    get() = OneTimeString(passwordOrTokenField.password)

  init {
    title = JupyterBundle.message("Jupyter.login.dialog.title")
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    row {
      label(JupyterBundle.message("Jupyter.login.dialog.header", urlString))
    }
    row(JupyterBundle.message("Jupyter.login.dialog.password.or.token.label")) {
      passwordOrTokenField = passwordField().align(AlignX.FILL).focused().component
    }
    // In memory-only mode no checkbox is shown, and the remember flag keeps the global default it
    // started with.
    if (PasswordSafe.instance.isMemoryOnly) return@panel
    row("") {
      checkBox(JupyterBundle.message("Jupyter.login.dialog.remember"))
        .selected(rememberPasswordOrToken)
        .onChanged { rememberPasswordOrToken = it.isSelected }
    }
  }

  override fun doOKAction() {
    super.doOKAction()
    // The default is written only while OK is enabled, which is also the only case in which the
    // dialog closes.
    if (okAction.isEnabled) {
      PasswordSafe.instance.isRememberPasswordByDefault = rememberPasswordOrToken
    }
  }
}
