/*
 * Concrete DisconnectArguments where every flag defaults to null, so a flag the caller does not
 * set stays unset instead of becoming false.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class DisconnectArgumentsImpl(
  override val restart: Boolean? = null,
  override val terminateDebuggee: Boolean? = null,
  override val suspendDebuggee: Boolean? = null
) : DisconnectArguments
