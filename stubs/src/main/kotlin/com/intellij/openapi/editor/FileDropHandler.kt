// Stand-in for the host's handler of files dropped onto an editor; returns whether it took the drop.
package com.intellij.openapi.editor

interface FileDropHandler {
  suspend fun handleDrop(e: FileDropEvent): Boolean
}
