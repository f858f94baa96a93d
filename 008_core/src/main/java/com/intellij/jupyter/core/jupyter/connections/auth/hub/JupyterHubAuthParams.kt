/*
 * Holds a token plus a username and password; matching this type selects the hub authenticator.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams

data class JupyterHubAuthParams(
  val token: String,
  val username: String,
  val password: String
) : JupyterAuthParams
