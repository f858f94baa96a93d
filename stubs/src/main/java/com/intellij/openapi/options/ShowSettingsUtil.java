// Stand-in for the host's settings dialog launcher; the stand-in host shows no settings dialog.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() { return INSTANCE; }

  public <T> void showSettingsDialog(Project project, Class<T> configurableClass) {
    throw new UnsupportedOperationException("stand-in host: no settings dialog for " + configurableClass.getName());
  }

  /** Shows a dialog of one configurable, running advancedInitialization once it is set up; true when applied. */
  public boolean editConfigurable(Project project, Configurable configurable, Runnable advancedInitialization) {
    throw new UnsupportedOperationException("stand-in host: no settings dialog for " + configurable.getDisplayName());
  }

  public void showSettingsDialog(Project project, String nameToSelect) {
    throw new UnsupportedOperationException("stand-in host: no settings dialog for " + nameToSelect);
  }
}
