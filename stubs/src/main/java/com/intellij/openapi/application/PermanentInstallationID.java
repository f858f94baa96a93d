// Stand-in for the host's installation id: one random id for this machine's user, kept in the user's preferences.
package com.intellij.openapi.application;

import java.util.UUID;
import java.util.prefs.Preferences;

public final class PermanentInstallationID {
  private static final String KEY = "permanent_installation_id";

  public static synchronized String get() {
    Preferences prefs = Preferences.userRoot().node("jetbrains");
    String id = prefs.get(KEY, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.put(KEY, id);
    }
    return id;
  }
}
