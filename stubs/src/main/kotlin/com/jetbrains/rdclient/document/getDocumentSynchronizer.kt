// Stand-in for the host's keeper of a frontend document in step with the backend's; in one process both sides share the
// document, so its version is the document's modification stamp.
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdDocumentVersion

class DocumentSynchronizer(val document: Document) {
  val version: Any get() = RdDocumentVersion(document.modificationStamp.toInt())
}

@Suppress("UNUSED_PARAMETER")
fun Document.getDocumentSynchronizer(project: Project): DocumentSynchronizer? = DocumentSynchronizer(this)
