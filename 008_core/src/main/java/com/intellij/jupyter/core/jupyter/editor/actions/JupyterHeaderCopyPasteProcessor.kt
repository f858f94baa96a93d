/*
 * Cleans text pasted into Jupyter files by dropping every line that starts with "#%%", unless
 * header editing is allowed. Copying is left untouched.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor
import com.intellij.jupyter.core.editor.NewJupyterEditorSwitch
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RawText
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class JupyterHeaderCopyPasteProcessor : CopyPastePreProcessor {
  override fun preprocessOnCopy(file: PsiFile?, startOffsets: IntArray?, endOffsets: IntArray?, text: String?): String? {
    // Returning null leaves copied text unchanged.
    return null
  }

  override fun preprocessOnPaste(project: Project, file: PsiFile, editor: Editor, text: String, rawText: RawText?): String {
    // The header editing setting is checked first, so pastes into any file type keep their text
    // when it is enabled.
    if (NewJupyterEditorSwitch.isHeaderEditingAllowed())
      return text

    if (file.fileType != JupyterFileType)
      return text

    return removeHeaders(text)
  }

  private fun isHeader(line: String): Boolean = line.startsWith("#%%")

  /**
   * Splits on "\n" only, so "a\n#%% x\nb" becomes "a\nb". With "\r\n" endings, header lines still
   * start with "#%%" and are removed, while the remaining lines keep their "\r".
   */
  private fun removeHeaders(text: String): String =
    text.split("\n")
      .filterNot { isHeader(it) }
      .joinToString("\n")
}
