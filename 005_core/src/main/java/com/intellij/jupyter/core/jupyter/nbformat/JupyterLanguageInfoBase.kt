/*
 * Plain data implementation of JupyterLanguageInfo, compared by name, extension and MIME type.
 */
package com.intellij.jupyter.core.jupyter.nbformat

data class JupyterLanguageInfoBase(override val name: String,
                                   override val fileExtension: String?,
                                   override val mimeType: String?) : JupyterLanguageInfo
