/*
 * Serializable wrapper holding a single tag name string.
 */
package com.intellij.jupyter.core.jupyter.nbformat.metadata

import kotlinx.serialization.Serializable

@Serializable
data class JupyterTag(val name: String)
