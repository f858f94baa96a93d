/*
 * A modal dialog asks for a JupyterHub username and API token, with links to the hub's token page
 * and to an instructions page. The caller shows it and, only if the user pressed OK, reads
 * dialogResult, which bundles the field contents with the remember choice. The remember checkbox
 * updates rememberToken, and doOKAction writes that choice back as the password safe's default for
 * later dialogs.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.intellij.credentialStore.OneTimeString
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.jupyter.core.jupyter.preview.addPathSegment
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected

import java.awt.Desktop
import java.net.URI

import javax.swing.JComponent

internal class JupyterHubLoginDialog(
  project: Project?,
  private val uri: URI,
  private val authHandler: JupyterHubAuthHandler?,
  private val wasWrongUsernameOrToken: Boolean,
) : DialogWrapper(project) {

  private lateinit var userField: JBTextField
  private lateinit var tokenField: JBPasswordField
  /**
   * Starts from the password safe's default, is changed only by the checkbox and is copied into
   * dialogResult.
   */
  var rememberToken: Boolean = PasswordSafe.instance.isRememberPasswordByDefault
    private set

  init {
    title = JupyterBundle.message("Jupyter.hub.login.dialog.title")
    // DialogWrapper.init() builds the contents through createCenterPanel, which assigns the
    // lateinit fields, so dialogResult must not be read before this runs.
    init()
  }

  @Suppress("DialogTitleCapitalization")
  override fun createCenterPanel(): JComponent = panel {
    row {
      label(JupyterBundle.message("Jupyter.hub.login.dialog.description", uri.toASCIIString()))
    }

    row {
      link(JupyterBundle.message("Jupyter.hub.login.dialog.description.token.page.link")) {
        // Opens the hub's token page, found by appending the segment "hub/token" to the hub URI.
        Desktop.getDesktop().browse(uri.addPathSegment("hub/token"))
      }
    }

    row {
      link(JupyterBundle.message("Jupyter.hub.login.dialog.description.instruction.link")) {
        val href = JupyterBundle.message("Jupyter.hub.login.dialog.description.instruction.link.href")
        Desktop.getDesktop().browse(URI(href))
      }
    }

    row(JupyterBundle.message("Jupyter.hub.login.dialog.username")) {
      userField = textField()
        .align(AlignX.FILL)
        .focused()
        .applyToComponent {
          // A username known to the auth handler is shown as is; otherwise the OS user name is
          // filled in and selected, so typing replaces it.
          val savedUsername = authHandler?.username
          if (savedUsername != null) {
            text = savedUsername
          } else {
            text = System.getProperty("user.name")
            selectAll()
          }
        }
        .component
    }

    row(JupyterBundle.message("Jupyter.hub.login.dialog.token")) {
      tokenField = passwordField()
        .align(AlignX.FILL)
        .component
    }

    when {
      // The error row is added only when the caller reports that the previous attempt failed.
      wasWrongUsernameOrToken -> JupyterBundle.message("Jupyter.hub.login.dialog.wrong.username.or.token")
      else -> null
    }?.let { errorText ->
      row {
        label(errorText)
      }
    }

    // With a memory-only password safe the checkbox is hidden, and rememberToken keeps its initial
    // default.
    if (!PasswordSafe.instance.isMemoryOnly) {
      row("") {
        checkBox(JupyterBundle.message("Jupyter.hub.login.dialog.remember"))
          .selected(rememberToken)
          .onChanged { rememberToken = it.isSelected }
      }
    }
  }

  override fun doOKAction() {
    super.doOKAction()
    // The new default is stored only if the OK action is still enabled after the base handling.
    if (okAction.isEnabled) {
      PasswordSafe.instance.isRememberPasswordByDefault = rememberToken
    }
  }

  /**
   * Returns null if either field yields null; the token is wrapped in a OneTimeString.
   */
  val dialogResult: JupyterHubAuthUserInteraction.DialogResult?
    get() {
      val username = userField.text ?: return null
      val token = tokenField.password ?: return null
      return JupyterHubAuthUserInteraction.DialogResult(username, OneTimeString(token), rememberToken)
    }
}
