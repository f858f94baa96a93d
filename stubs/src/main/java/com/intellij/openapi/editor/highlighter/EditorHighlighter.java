// Stand-in for the host's editor highlighter: what colors an editor's text.
package com.intellij.openapi.editor.highlighter;

/**
 * Empty here; the host's declares methods.
 */
public interface EditorHighlighter {
}
