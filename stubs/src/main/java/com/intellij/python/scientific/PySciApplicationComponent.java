// Stand-in for the scientific plug-in's application settings: whether to suggest installing the packages images need.
package com.intellij.python.scientific;

import com.intellij.openapi.application.ApplicationManager;

public class PySciApplicationComponent {
  private boolean suggestInstallPillow = true;
  private boolean suggestInstallKaleido = true;

  public static PySciApplicationComponent getInstance() {
    return ApplicationManager.getApplication().getService(PySciApplicationComponent.class);
  }

  public boolean isSuggestInstallPillow() { return suggestInstallPillow; }
  public void setSuggestInstallPillow(boolean value) { suggestInstallPillow = value; }
  public boolean isSuggestInstallKaleido() { return suggestInstallKaleido; }
  public void setSuggestInstallKaleido(boolean value) { suggestInstallKaleido = value; }
}
