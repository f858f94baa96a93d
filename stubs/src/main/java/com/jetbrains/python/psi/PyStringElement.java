// Stand-in for the Python plug-in's string literal node: its text and the range of its content between the quotes.
package com.jetbrains.python.psi;

import com.intellij.openapi.util.TextRange;

public interface PyStringElement extends PyElement {
  /** The content's range within the element's text. */
  TextRange getContentRange();
}
