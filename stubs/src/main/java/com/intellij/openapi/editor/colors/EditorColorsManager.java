// Stand-in for the host's color schemes: one global scheme of colors by key.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.application.ApplicationManager;
import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EditorColorsManager {
  public static final com.intellij.util.messages.Topic<EditorColorsListener> TOPIC =
    com.intellij.util.messages.Topic.create("global color scheme changes", EditorColorsListener.class);
  private final EditorColorsScheme globalScheme = new EditorColorsScheme() {
    private final Map<ColorKey, Color> colors = new ConcurrentHashMap<>();

    @Override public Color getColor(ColorKey key) { return colors.getOrDefault(key, key.getDefaultColor()); }
    @Override public void setColor(ColorKey key, Color color) { if (color == null) colors.remove(key); else colors.put(key, color); }
    @Override public Color getDefaultBackground() { return Color.WHITE; }
    @Override public Color getDefaultForeground() { return Color.BLACK; }
  };

  public static EditorColorsManager getInstance() { return ApplicationManager.getApplication().getService(EditorColorsManager.class); }

  public EditorColorsScheme getGlobalScheme() { return globalScheme; }
  /**
   * Always false in this stub, while the IntelliJ Platform judges it from the global scheme's
   * background.
   */
  public boolean isDarkEditor() { return false; }
}
