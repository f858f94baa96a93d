/*
 * Lists the encodings a file entry's content can be in.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model

enum class JupyterFsFileFormat {
  BASE64,
  TEXT,
  JSON,
}
