// Stand-in for the host's debugger value: a value shown in the debugger's trees.
package com.intellij.xdebugger.frame;

public abstract class XValue extends XValueContainer {
}
