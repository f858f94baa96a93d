// Stand-in for the host's serializable id of an editor, used to name an editor across processes.
package com.intellij.openapi.editor.impl

import kotlinx.serialization.Serializable

@Serializable
data class EditorId(val id: String)
