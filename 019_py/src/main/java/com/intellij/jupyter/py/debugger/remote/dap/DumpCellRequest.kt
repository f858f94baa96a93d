/*
 * Request whose command is fixed to "dumpCell" and whose arguments carry the code to dump.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal class DumpCellRequest(
  override val seq: Int,
  override val arguments: DumpCellRequestArguments
) : Request {
  override val command = "dumpCell"
}
