/*
 * Picks an authentication handler for a Jupyter URI by asking each registered finder in
 * extension-list order. The first non-null handler and URI pair is returned. Null means that no
 * finder matched or that the current progress indicator was canceled.
 */
package com.intellij.jupyter.core.jupyter.connections.auth

import com.intellij.jupyter.core.jupyter.connections.http.obfuscated
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressManager
import java.net.URI

interface JupyterAuthHandlerFinder {
    fun find(uri: URI): Pair<JupyterAuthHandler, URI>?

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName.create<JupyterAuthHandlerFinder>("com.intellij.jupyter.core.jupyter.jupyterAuthHandlerFinder")

        fun chooseAppropriate(uri: URI): Pair<JupyterAuthHandler, URI>? {
            val indicator = ProgressManager.getInstance().progressIndicator
            // With no progress indicator, cancellation is never checked and every finder may run.
            if (indicator?.isCanceled == true) return null

            for (host in EP_NAME.extensionList) {
                // Checked before each finder, so a cancellation stops the search without querying
                // the remaining finders.
                if (indicator?.isCanceled == true) return null
                val result = host.find(uri)
                val logger = thisLogger()
                if (logger.isDebugEnabled) {
                    logger.debug("Decision of $host about ${uri.obfuscated} is $result")
                }
                // An earlier extension takes precedence, and later ones are not asked once one
                // matches.
                if (result != null) return result
            }
            return null
        }
    }
}
