// Stand-in for the host's extension that names the action groups a user may customize.
package com.intellij.ide.ui.customization;

public abstract class CustomizableActionGroupProvider {
  public interface CustomizableActionGroupRegistrar {
    void addCustomizableActionGroup(String groupId, String groupTitle);
  }

  public abstract void registerGroups(CustomizableActionGroupRegistrar registrar);
}
