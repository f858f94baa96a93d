// Stand-in for the host's Kotlin helpers over virtual files: the document of a file and writing its text.
package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager

fun VirtualFile.findDocument(): Document? = FileDocumentManager.getInstance().getDocument(this)

fun VirtualFile.writeText(content: String) = VirtualFileUtil.writeText(this, content)
