// Stand-in for the Python plug-in's highlighter: the colour keys of Python code that callers name.
package com.jetbrains.python.highlighting;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public final class PyHighlighter {
  private PyHighlighter() {}

  public static final TextAttributesKey PY_BYTE_STRING = TextAttributesKey.createTextAttributesKey("PY.BYTE_STRING");
  public static final TextAttributesKey PY_FUNCTION_CALL = TextAttributesKey.createTextAttributesKey("PY.FUNCTION_CALL");
  public static final TextAttributesKey PY_DOC_COMMENT = TextAttributesKey.createTextAttributesKey("PY.DOC_COMMENT");
}
