// Stand-in for the host's lookup of the frontend editor that an editor id names.
package com.jetbrains.rdclient.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditor

fun EditorId.toEditor(): Editor = findEditor()
