/*
 * Response to a dumpCell request whose body holds the source path; the command is fixed to
 * "dumpCell" and the message defaults to null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class DumpCellResponse(
  override val seq: Int,
  override val request_seq: Int,
  override val success: Boolean,
  override val body: DumpCellResponseBody,
  override val message: String? = null
) : Response {
  override val command = "dumpCell"
}
