/*
 * Response to continue, narrowing body to a non-null ContinueResponseBody.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface ContinueResponse : Response {
  override val body: ContinueResponseBody
}
