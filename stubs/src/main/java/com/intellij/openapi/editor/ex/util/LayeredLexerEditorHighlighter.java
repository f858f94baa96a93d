// Stand-in for the host's editor highlighter whose tokens of some types are highlighted by another layer's highlighter.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.tree.IElementType;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Layers are only stored; the host lexes text with them.
 */
public class LayeredLexerEditorHighlighter {
  private final SyntaxHighlighter highlighter;
  private final EditorColorsScheme scheme;
  private final Map<IElementType, LayerDescriptor> layers = new LinkedHashMap<>();

  public LayeredLexerEditorHighlighter(SyntaxHighlighter highlighter, EditorColorsScheme scheme) {
    this.highlighter = highlighter;
    this.scheme = scheme;
  }

  public void registerLayer(IElementType tokenType, LayerDescriptor layerHighlighter) { layers.put(tokenType, layerHighlighter); }
  public void unregisterLayer(IElementType tokenType) { layers.remove(tokenType); }
  public SyntaxHighlighter getSyntaxHighlighter() { return highlighter; }
  public EditorColorsScheme getScheme() { return scheme; }
  /** The layer that highlights tokens of the given type, or null when the base highlighter does. */
  public LayerDescriptor getLayer(IElementType tokenType) { return layers.get(tokenType); }
}
