/*
 * Output stream base that also exposes the remote file info resulting from the write, which may be
 * null.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import java.io.OutputStream

abstract class FileWriterOutputStream : OutputStream() {
  abstract val fileInfo: JupyterFileInfo?
}
