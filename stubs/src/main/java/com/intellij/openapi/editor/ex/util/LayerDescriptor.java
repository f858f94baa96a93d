// Stand-in for the host's description of a highlighting layer: the highlighter for tokens of one type.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

public class LayerDescriptor {
  private final SyntaxHighlighter layerHighlighter;
  private final String tokenSeparator;
  private final TextAttributesKey background;

  public LayerDescriptor(SyntaxHighlighter layerHighlighter, String tokenSeparator, TextAttributesKey background) {
    this.layerHighlighter = layerHighlighter;
    this.tokenSeparator = tokenSeparator;
    this.background = background;
  }

  public SyntaxHighlighter getLayerHighlighter() { return layerHighlighter; }
  public String getTokenSeparator() { return tokenSeparator; }
  public TextAttributesKey getBackgroundKey() { return background; }
}
