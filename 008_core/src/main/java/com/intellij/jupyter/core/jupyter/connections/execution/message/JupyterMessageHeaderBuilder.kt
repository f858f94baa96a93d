/*
 * Collects header values, several of them mutable, until build turns them into a
 * JupyterMessageHeader under the given protocol schema.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId

interface JupyterMessageHeaderBuilder {
    val messageId: JupyterMessageId
    var username: String
    var session: JupyterNotebookSessionId?
    var date: String?
    val messageType: JupyterMessageType
    val schema: JupyterProtocolSchema

    fun build(): JupyterMessageHeader
}
