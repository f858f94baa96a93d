// Stand-in for the host's test of whether a file type is the notebook file type.
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.openapi.fileTypes.FileType

fun isJupyterLanguage(fileType: FileType?): Boolean = fileType == JupyterFileType
