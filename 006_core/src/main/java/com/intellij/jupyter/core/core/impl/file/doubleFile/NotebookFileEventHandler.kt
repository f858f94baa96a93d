/*
 * Declares a handler that takes a file system event and returns a boolean.
 */
package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

internal interface NotebookFileEventHandler {
  fun handle(event: VFileEvent): Boolean
}
