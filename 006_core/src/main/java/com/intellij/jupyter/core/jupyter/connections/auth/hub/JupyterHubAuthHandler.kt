package com.intellij.jupyter.core.jupyter.connections.auth.hub

/**
 * Matches the factory's type string.
 */
private const val AUTH_TYPE = "jupyterhub"

private const val DEFAULT_REDIRECT_LIMIT = 10

private const val AUTHORIZATION = "Authorization"
