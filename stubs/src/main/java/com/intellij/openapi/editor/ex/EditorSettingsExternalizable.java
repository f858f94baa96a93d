// Stand-in for the host's global editor settings: per-language sticky lines.
package com.intellij.openapi.editor.ex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EditorSettingsExternalizable {
  /**
   * These settings live only in memory in this stub and are never saved, unlike the IntelliJ
   * Platform's, which persist.
   */
  private static final EditorSettingsExternalizable INSTANCE = new EditorSettingsExternalizable();
  private final Map<String, Boolean> stickyLines = new ConcurrentHashMap<>();

  public static EditorSettingsExternalizable getInstance() { return INSTANCE; }

  public boolean areStickyLinesShownFor(String languageId) { return stickyLines.getOrDefault(languageId, true); }
  public void setStickyLinesShownFor(String languageId, boolean value) { stickyLines.put(languageId, value); }
}
