// Stand-in for the host Python debugger's provider of expression editors.
package com.jetbrains.python.debugger;

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;

public class PyDebuggerEditorsProvider extends XDebuggerEditorsProvider {
}
