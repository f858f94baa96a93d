package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.intellij.openapi.vfs.LargeFileWriteRequestor
import com.intellij.openapi.vfs.SafeWriteRequestor

/**
 * Write requestor marker for notebook writes: allows writing large files and requests safe writing.
 */
object JupyterLargeFileWriteRequestor : LargeFileWriteRequestor, SafeWriteRequestor
