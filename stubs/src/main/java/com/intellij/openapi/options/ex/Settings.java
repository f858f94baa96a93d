// Stand-in for the host's open settings dialog, as found in a data context: its pages and the selected one.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;

public abstract class Settings {
  public static final DataKey<Settings> KEY = DataKey.create("SettingsEditor");

  /** The page of the given class, or null when the dialog has none. */
  public abstract <T extends Configurable> T find(Class<T> type);

  /** Shows the given page. */
  public abstract void select(Configurable configurable);
}
