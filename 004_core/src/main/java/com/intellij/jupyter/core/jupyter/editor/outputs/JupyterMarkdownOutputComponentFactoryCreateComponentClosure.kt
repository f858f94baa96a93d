package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.JupyterBundle

/**
 * The collapsed text of a markdown output, like the other output factories' collapsed texts.
 */
internal object JupyterMarkdownOutputComponentFactoryCreateComponentClosure : () -> String {
  /**
   * The text is looked up on each call, not stored.
   */
  override fun invoke(): String = JupyterBundle.message("notebook.collapsed.markdown.output.text")
}
