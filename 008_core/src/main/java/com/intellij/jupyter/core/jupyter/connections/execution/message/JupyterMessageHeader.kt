/*
 * Read-only view of a Jupyter message header, whose typed fields are backed by the raw header json
 * also exposed here.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId

interface JupyterMessageHeader {
    val messageId: JupyterMessageId
    val username: String
    /**
     * Null when the header carries no session.
     */
    val session: JupyterNotebookSessionId?
    val date: String?
    val messageType: JupyterMessageType
    val version: String?

    /**
     * Raw json of the header.
     */
    val json: ObjectNode
}
