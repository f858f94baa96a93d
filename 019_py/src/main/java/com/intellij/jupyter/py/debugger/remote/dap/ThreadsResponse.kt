/*
 * Response variant whose body is narrowed to ThreadResponseBody, exposing the thread list.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface ThreadsResponse : Response {
    override val body: ThreadResponseBody
}
