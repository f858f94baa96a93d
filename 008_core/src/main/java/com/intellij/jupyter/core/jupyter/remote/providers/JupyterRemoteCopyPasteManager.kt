package com.intellij.jupyter.core.jupyter.remote.providers

import com.intellij.ide.CopyPasteManagerEx
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.ide.CopyPasteManager

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.UnsupportedFlavorException

@Service
class JupyterRemoteCopyPasteManager : Disposable.Default {
  init {
    // Anything else copied to the clipboard invalidates the copied remote nodes
    CopyPasteManager.getInstance().addContentChangedListener({ oldTransferable, newTransferable ->
      try {
        // Only a plain-string entry equal to EMPTY_STRING keeps the remote nodes; a null
        // transferable or any other string clears them, and content without a string flavor is
        // ignored.
        if (newTransferable?.getTransferData(DataFlavor.stringFlavor) != EMPTY_STRING) {
          remoteItems = null
        }
      }
      catch (_: UnsupportedFlavorException) {
      }
    }, this)
  }

  /**
   * Non-null means remote nodes are waiting to be pasted; null means paste falls back to the
   * regular clipboard.
   */
  var remoteItems: Collection<JupyterRemoteNode>? = null
    set(value) {
      field = value
      if (value == null) return
      // Remove the latest clipboard entry so it doesn't compete with the remote nodes on paste
      with(CopyPasteManagerEx.getInstanceEx()) {
        // Drops only the newest clipboard entry, once per non-null assignment; an empty history
        // removes nothing.
        allContents.firstOrNull()?.let { removeContent(it) }
      }
    }

  companion object {
    private const val EMPTY_STRING = ""

    fun getInstance(): JupyterRemoteCopyPasteManager {
      return service()
    }
  }
}
