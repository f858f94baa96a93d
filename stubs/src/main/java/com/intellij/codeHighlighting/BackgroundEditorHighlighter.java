// Stand-in for the host's background highlighter of an editor (inspections, annotators); none runs here.
package com.intellij.codeHighlighting;

public interface BackgroundEditorHighlighter {
}
