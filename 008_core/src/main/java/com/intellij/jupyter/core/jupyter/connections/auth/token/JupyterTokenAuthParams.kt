/*
 * Holds the token a Jupyter server connection authenticates with.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.token

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams

data class JupyterTokenAuthParams(val token: String) : JupyterAuthParams
