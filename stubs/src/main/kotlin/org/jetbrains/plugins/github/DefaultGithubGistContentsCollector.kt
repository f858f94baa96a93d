// Stand-in for the host GitHub plug-in's collector of what a new gist holds: the editor's selection
// or text, or a file's text.
package org.jetbrains.plugins.github

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.github.api.data.request.GithubGistRequest

open class DefaultGithubGistContentsCollector {
  open fun getContentFromEditor(editor: Editor, file: VirtualFile?): List<GithubGistRequest.FileContent>? {
    val text = editor.selectionModel.selectedText ?: editor.document.text
    if (text.isBlank()) return null
    return listOf(GithubGistRequest.FileContent(file?.name ?: "", text))
  }

  open fun getFileContentInternal(file: VirtualFile): String? =
    FileDocumentManager.getInstance().getDocument(file)?.text

  companion object {
    /** plugin.xml's gist contents collectors, asked before the default one. */
    val EP_NAME: com.intellij.openapi.extensions.ExtensionPointName<DefaultGithubGistContentsCollector> =
      com.intellij.openapi.extensions.ExtensionPointName.create("org.jetbrains.plugins.github.gistContentsCollector")

    /**
     * What a new gist holds, as the create-gist action collects it: from the editor when there is one,
     * else the file's text, by the first collector that gives something.
     */
    fun collectContents(editor: Editor?, file: VirtualFile?): List<GithubGistRequest.FileContent> {
      for (collector in EP_NAME.extensionList + DefaultGithubGistContentsCollector()) {
        val contents = when {
          editor != null -> collector.getContentFromEditor(editor, file)
          file != null -> collector.getFileContentInternal(file)?.let { listOf(GithubGistRequest.FileContent(file.name, it)) }
          else -> null
        }
        if (contents != null) return contents
      }
      return emptyList()
    }
  }
}
