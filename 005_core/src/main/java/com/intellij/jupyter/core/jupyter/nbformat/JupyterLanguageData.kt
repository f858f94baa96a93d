/*
 * Nullable holder for a notebook language's name, file extension, MIME type and kernel name.
 */
package com.intellij.jupyter.core.jupyter.nbformat

data class JupyterLanguageData(
    val name: String?,
    val extension: String?,
    val mimeType: String?,
    val kernelName: String?
)
