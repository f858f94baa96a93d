// Stand-in for the host's helper that wraps a debug session in its UI proxy.
package com.intellij.xdebugger.impl.frame

import com.intellij.xdebugger.XDebugSession

fun XDebugSession.asProxy(): XDebugSessionProxy = XDebugSessionProxy { this }
