/*
 * Body of a threads response, holding the list of reported threads.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface ThreadResponseBody {

    val threads: List<Thread>
}
