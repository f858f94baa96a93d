/*
 * Marker type for auth settings; its concrete implementation type selects the authenticator.
 */
package com.intellij.jupyter.core.jupyter.connections.auth

interface JupyterAuthParams
