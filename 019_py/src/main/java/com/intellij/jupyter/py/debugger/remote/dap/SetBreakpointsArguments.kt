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
    val source: Source

    /** The code locations of the breakpoints.  */
    val breakpoints: List<SourceBreakpoint>?

    /** Deprecated: The code locations of the breakpoints.  */
    val lines: List<Int>?

    /** A value of true indicates that the underlying source has been modified which results in new breakpoint locations.  */
    val sourceModified: Boolean?
}
