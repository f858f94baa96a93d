/*
 * Shows a modal JupyterNotebookAuthDialog for the given location. It returns the entered password
 * or token with the remember flag when the user confirms, and null when the dialog is cancelled.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.intellij.credentialStore.OneTimeString
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters

class UIJupyterNotebookAuthUserInteraction : JupyterNotebookAuthUserInteraction {
  override suspend fun notebookLoginDialog(location: JupyterConnectionParameters.Location): Pair<OneTimeString, Boolean>? {
    @Suppress("DialogTitleCapitalization")
    val dialog = JupyterNotebookAuthDialog(null, location)
    dialog.pack()
    return if (dialog.showAndGet()) {
      dialog.passwordOrToken to dialog.rememberPasswordOrToken
    }
    else null
  }
}
