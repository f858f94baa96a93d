package com.intellij.jupyter.core.jupyter.nbformat.metadata

import kotlinx.serialization.Serializable

/**
 * Holds a notebook tag, identified only by its name and serializable with kotlinx.serialization.
 */
@Serializable
data class JupyterTag(val name: String)
