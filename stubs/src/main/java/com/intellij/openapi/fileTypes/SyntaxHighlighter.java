// Stand-in for the host's syntax highlighter of a language.
package com.intellij.openapi.fileTypes;

public interface SyntaxHighlighter {
}
