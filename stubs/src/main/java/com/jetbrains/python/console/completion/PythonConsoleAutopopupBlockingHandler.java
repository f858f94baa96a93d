// Stand-in for the Python plug-in's completion autopopup handler of consoles: the key that marks an editor as a REPL.
package com.jetbrains.python.console.completion;

import com.intellij.openapi.util.Key;

public final class PythonConsoleAutopopupBlockingHandler {
  public static final Key<Object> REPL_KEY = Key.create("python.console.repl");
}
