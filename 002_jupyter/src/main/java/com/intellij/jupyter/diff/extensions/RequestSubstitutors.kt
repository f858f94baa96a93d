/*
 * Turns the sides of a diff request into read-only notebook-backed contents so the Jupyter viewers
 * can render them. A local notebook file is reused through its backed virtual file. Any other
 * document is parsed from its text and wrapped in a new in-memory backed file. If any single side
 * fails, the whole request substitution returns null.
 */
package com.intellij.jupyter.diff.extensions

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffContext
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.contents.EmptyContent
import com.intellij.diff.contents.FileContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile

object RequestSubstitutors {
  fun substituteDiffRequest(context: DiffContext, oldRequest: DiffRequest): DiffRequest? {
    val newContents = mutableListOf<DiffContent>()
    // Contents are paired with titles by `zip`, so the result has as many sides as the shorter of
    // the two lists.
    for ((content, title) in (oldRequest as ContentDiffRequest).contents.zip(oldRequest.contentTitles)) {
      // Empty sides are kept as they are; every other side is cast to a document, and the context
      // must have a project.
      val request = if (content is EmptyContent) content else substituteContent(content as DocumentContent, context.project!!, title)
      // One side that is not a readable notebook aborts the whole substitution, so the caller can
      // fall back.
      if (request == null) return null
      newContents.add(request)
    }
    return JupyterDiffRequestWrapper(newContents, oldRequest)
  }

  fun substituteContent(content: DocumentContent, project: Project, title: String? = null): DiffContent? {
    val contentFactory = DiffContentFactory.getInstance()
    // A file on disk is only accepted if it already has a backed notebook form; otherwise there is
    // no text parsing fallback.
    if (content is FileContent && content.file.isInLocalFileSystem) {
      val file = content.file
      val backed = BackedNotebookVirtualFile.takeIfBacked(file) ?: return null
      return contentFactory.create(project, backed.file)
    }

    val oldContent = content.document.text
    val notebook = JupyterFileUtils.readNotebookOrNull(oldContent) ?: return null

    // The name comes from the highlight file if there is one, else from the title, else from the
    // text's hash. For example, title "Base" gives "Base" plus the Jupyter default extension.
    val fileName = content.highlightFile?.name ?: "${title ?: "DiffContent${oldContent.hashCode()}"}.${JupyterFileType.defaultExtension}"
    val newContent = notebook.asSource()
    val file = LightVirtualFile(fileName, JupyterFileType, newContent)

    val backedFile = BackedNotebookVirtualFile.createWithNotebook(file, notebook as JupyterNotebook, project)
    val document = FileDocumentManager.getInstance().getDocument(backedFile.file)!!
    // The document holds regenerated notebook source, not the user's file, so it is locked against
    // edits from the diff.
    document.setReadOnly(true)

    return contentFactory.create(project, document, content.highlightFile)
  }
}
