// Stand-in for the Python plug-in's token types of console (IPython) input.
package com.jetbrains.python.parsing.console;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;

public final class PyConsoleTokenTypes {
  public static final IElementType MAGIC_COMMAND_LINE = new IElementType("MAGIC_COMMAND_LINE", Language.ANY);
}
