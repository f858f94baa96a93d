/*
 * Declares the contract for authentication on Jupyter connections. A handler persists itself as a
 * string map through save and wraps the original HttpSession to return the session used for
 * requests. A Factory, registered under the extension point, builds a handler from stored params
 * plus a URL string. Listener subscribers on TOPIC are told about successful authentications.
 */
package com.intellij.jupyter.core.jupyter.connections.auth

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.messages.Topic
import java.net.URI

interface JupyterAuthHandler {
    val type: String

    fun shareableUrl(uri: URI): URI

    fun save(): Map<String, String>

    fun httpSessionWrapper(connectionParameters: JupyterConnectionParameters, originalHttpSession: HttpSession): HttpSession

    var disabled: Boolean

    interface Factory<out T : JupyterAuthHandler> {
        val type: String

        /**
         * Returning null means this factory makes no handler from these params and URL.
         */
        fun load(params: Map<String, Any>, urlString: String): T?

        companion object {
            @JvmField
            val EP_NAME = ExtensionPointName.create<Factory<*>>("com.intellij.jupyter.core.jupyter.jupyterAuthHandlerFactory")
        }
    }

    interface Listener {
        fun successfullyAuthenticated(connectionParameters: JupyterConnectionParameters)

        companion object {
            // The topic name is the canonical name of Listener, so publishers and subscribers meet
            // on one shared topic.
            val TOPIC = Topic.create(Listener::class.java.canonicalName, Listener::class.java)
        }
    }
}
