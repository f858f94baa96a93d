/*
 * Picks a web-view client for an editor by asking each factory registered on the extension point
 * in turn.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterWebViewClientFactory {
    fun create(editor: Editor): JupyterWebViewClient?

    companion object {
        private val EP_NAME = ExtensionPointName.create<JupyterWebViewClientFactory>("com.intellij.jupyter.core.JupyterWebViewClientFactory")

        fun createClient(editor: Editor): JupyterWebViewClient? {
            // The first factory that returns a client wins, and if the point is unregistered or no
            // factory answers, the result is null.
            for (factory in EP_NAME.extensionsIfPointIsRegistered) {
                factory.create(editor)?.let {
                    return it
                }
            }
            return null
        }
    }
}
