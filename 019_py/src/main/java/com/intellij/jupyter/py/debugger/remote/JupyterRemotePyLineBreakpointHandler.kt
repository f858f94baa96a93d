/*
 * Connects JupyterLineBreakpointType line breakpoints to a remote debug session by passing each
 * breakpoint the platform registers or unregisters straight to JupyterRemoteDebugProcess.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint

class JupyterRemotePyLineBreakpointHandler(private val debugProcess: JupyterRemoteDebugProcess) :
    XBreakpointHandler<XLineBreakpoint<XBreakpointProperties<*>>>(JupyterLineBreakpointType::class.java) {

    override fun registerBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
       debugProcess.registerBreakpoint(breakpoint)
    }

    /**
     * Temporary and permanent removals are treated alike; the temporary flag is not passed to the
     * debug process.
     */
    override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>, temporary: Boolean) {
        debugProcess.unregisterBreakpoint(breakpoint)
    }
}
