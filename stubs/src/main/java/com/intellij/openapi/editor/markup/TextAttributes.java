// Stand-in for the host's text attributes of a highlighter: colours.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/**
 * Compares by identity in this stub, because it overrides neither equals nor hashCode, unlike the
 * host's class, which compares text attributes by value.
 */
public class TextAttributes {
  private Color foregroundColor;
  private Color backgroundColor;
  private Color errorStripeColor;

  public Color getForegroundColor() { return foregroundColor; }
  public void setForegroundColor(Color color) { foregroundColor = color; }
  public Color getBackgroundColor() { return backgroundColor; }
  public void setBackgroundColor(Color color) { backgroundColor = color; }
  public Color getErrorStripeColor() { return errorStripeColor; }
  public void setErrorStripeColor(Color color) { errorStripeColor = color; }
  private int fontType;
  private EffectType effectType;
  private Color effectColor;

  public TextAttributes() {}

  public TextAttributes(Color foregroundColor, Color backgroundColor, Color effectColor, EffectType effectType, int fontType) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.effectColor = effectColor;
    this.effectType = effectType;
    this.fontType = fontType;
  }

  public int getFontType() { return fontType; }
  public void setFontType(int type) { fontType = type; }
  public Color getEffectColor() { return effectColor; }
  public EffectType getEffectType() { return effectType; }

  public void copyFrom(TextAttributes other) {
    foregroundColor = other.foregroundColor;
    backgroundColor = other.backgroundColor;
    errorStripeColor = other.errorStripeColor;
    effectColor = other.effectColor;
    effectType = other.effectType;
    fontType = other.fontType;
  }
}
