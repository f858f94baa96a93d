/*
 * Shows the notebook login dialog on the EDT and turns its result into a password-or-token plus
 * remember-flag pair, or null when the dialog is cancelled.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.intellij.credentialStore.OneTimeString
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UIJupyterNotebookAuthUserInteraction : JupyterNotebookAuthUserInteraction {
    override suspend fun notebookLoginDialog(location: JupyterConnectionParameters.Location): Pair<OneTimeString, Boolean>? {
        val dialog = JupyterNotebookAuthDialog(null, location)
        // The dialog is shown on the EDT inside a write-intent read action, and the suspending
        // caller resumes once showAndGet returns.
        val dialogResult = withContext(Dispatchers.EDT) {
            writeIntentReadAction {
                dialog.showAndGet()
            }
        }

        if (!dialogResult)
            return null
        return dialog.passwordOrToken to dialog.rememberPasswordOrToken
    }
}
