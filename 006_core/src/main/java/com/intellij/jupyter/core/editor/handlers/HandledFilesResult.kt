/*
 * Holds dropped files split into generated cell texts and unhandled files.
 */
package com.intellij.jupyter.core.editor.handlers

import java.io.File

internal data class HandledFilesResult(val generatedCells: List<String>, val otherFiles: List<File>)
