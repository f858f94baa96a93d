// Stand-in for the host's color settings page extension.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import java.util.Map;
import javax.swing.Icon;

public interface ColorSettingsPage {
  String getDisplayName();
  Icon getIcon();
  SyntaxHighlighter getHighlighter();
  String getDemoText();
  Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap();
  AttributesDescriptor[] getAttributeDescriptors();
  ColorDescriptor[] getColorDescriptors();
}
