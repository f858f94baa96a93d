// Stand-in for the host Python debugger's connection to the debuggee (only its group types here).
package com.jetbrains.python.debugger.pydev;

public interface ProcessDebugger {
  enum GROUP_TYPE { DEFAULT, SPECIAL, RETURN }
}
