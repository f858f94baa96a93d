// Stand-in for the host's provider of expression editors of a debugger.
package com.intellij.xdebugger.evaluation;

public abstract class XDebuggerEditorsProvider {
}
