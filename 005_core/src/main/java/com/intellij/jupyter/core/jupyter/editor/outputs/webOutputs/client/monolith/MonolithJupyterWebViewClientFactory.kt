/*
 * Offers the local web-socket client as a factory choice, building one for any editor and never
 * returning null.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.monolith

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClientFactory
import com.intellij.openapi.editor.Editor

class MonolithJupyterWebViewClientFactory : JupyterWebViewClientFactory {
    override fun create(editor: Editor): JupyterWebViewClient? {
        return MonolithJupyterWebViewClient(editor)
    }
}
