package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Arguments for 'setBreakpoints' request.
 *
 * Sets multiple breakpoints for a single source and clears all previous breakpoints in that source.
 * To clear all breakpoint for a source, specify an empty array.
 * When a breakpoint is hit, a 'stopped' event (with reason 'breakpoint') is generated.
 */
interface SetBreakpointsArguments {
    /** The source location of the breakpoints; either source.path or source.reference must be specified.  */
    fun getSource(): Source

    /** The code locations of the breakpoints.  */
    fun getBreakpoints(): List<SourceBreakpoint>?

    /** Deprecated: The code locations of the breakpoints.  */
    fun getLines(): List<Int>?

    /** A value of true indicates that the underlying source has been modified which results in new breakpoint locations.  */
    fun getSourceModified(): Boolean?
}
