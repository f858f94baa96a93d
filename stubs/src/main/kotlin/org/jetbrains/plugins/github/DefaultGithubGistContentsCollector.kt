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
}
