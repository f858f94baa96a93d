// Stand-in for the host's extent of a range highlighter: exactly its range or whole lines.
package com.intellij.openapi.editor.markup;

public enum HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }
