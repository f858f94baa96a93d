// Stand-in for the host's text effect kinds (underlines, boxes).
package com.intellij.openapi.editor.markup;

public enum EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED, ROUNDED_BOX, BOLD_LINE_UNDERSCORE, STRIKEOUT, BOLD_DOTTED_LINE, SEARCH_MATCH }
