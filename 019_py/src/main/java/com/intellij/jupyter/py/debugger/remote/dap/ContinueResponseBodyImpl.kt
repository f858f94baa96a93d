/*
 * Data class implementing ContinueResponseBody with a nullable allThreadsContinued flag.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ContinueResponseBodyImpl(
        override val allThreadsContinued: Boolean?
) : ContinueResponseBody
