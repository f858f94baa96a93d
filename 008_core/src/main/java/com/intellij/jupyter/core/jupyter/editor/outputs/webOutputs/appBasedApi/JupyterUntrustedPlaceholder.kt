/*
 * Builds the Swing panel that is shown in place of web output that is not trusted. It holds a
 * left-aligned notice, whose text jsOnly chooses between JavaScript and HTML, and a right-aligned
 * link that marks the editor's notebook as trusted.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.trust.JupyterTrustManager
import com.intellij.openapi.editor.Editor
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.BorderFactory
import javax.swing.JComponent

class JupyterUntrustedPlaceholder(
  editor: Editor,
  jsOnly: Boolean
) {

  /**
   * Built once in the constructor, so the notice text cannot change after jsOnly is first read.
   */
  val component : JComponent = panel {
    val message = if (jsOnly) {
      JupyterBundle.message("jupyter.web.untrusted.js")
    } else {
      JupyterBundle.message("jupyter.web.untrusted.html")
    }
    row {
      text(message)
        .align(AlignX.LEFT)
        .resizableColumn()
      link(JupyterBundle.message("jupyter.web.untrusted.trust")) {
        // Runs on every click of the link. Nothing here removes the placeholder afterwards.
        JupyterTrustManager.trust(editor)
      }
        .align(AlignX.RIGHT)
    }
  }.apply { border = BorderFactory.createEmptyBorder(0, 5, 0, 5) }
}
