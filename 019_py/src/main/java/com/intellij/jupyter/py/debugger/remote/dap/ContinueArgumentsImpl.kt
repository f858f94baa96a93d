/*
 * Data class for continue arguments; omitting singleThread leaves it null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ContinueArgumentsImpl(
        override val threadId: Int,
        override val singleThread: Boolean? = null
) : ContinueArguments
