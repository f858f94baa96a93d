/*
 * Distinguishes plain file entries from directory entries.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model

enum class JupyterFsFileType {
  FILE,
  DIRECTORY
}
