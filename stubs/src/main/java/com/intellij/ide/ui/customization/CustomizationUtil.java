// Stand-in for the host's toolbar customization helpers; the customize dialog needs the IDE's settings UI.
package com.intellij.ide.ui.customization;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

public final class CustomizationUtil {
  private CustomizationUtil() {}

  public static DialogWrapper createCustomizeGroupDialog(Project project, String groupId, String groupName, Object afterApply) {
    throw new UnsupportedOperationException("stand-in host: no toolbar customization dialog");
  }
}
