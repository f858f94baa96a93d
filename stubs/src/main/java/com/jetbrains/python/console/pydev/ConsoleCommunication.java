// Stand-in for the Python plug-in's channel between a Python console and the Python process behind it.
package com.jetbrains.python.console.pydev;

public interface ConsoleCommunication {
  /** Whether the process is executing code. */
  boolean isExecuting();
}
