// Stand-in for the host's debugger color keys.
package com.intellij.xdebugger.ui;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface DebuggerColors {
  TextAttributesKey INLINED_VALUES = TextAttributesKey.createTextAttributesKey("DEBUGGER_INLINED_VALUES");
}
