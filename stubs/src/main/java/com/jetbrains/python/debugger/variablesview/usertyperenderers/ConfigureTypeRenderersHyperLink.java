// Stand-in for the host Python debugger's tree-node link that opens the type renderers settings.
package com.jetbrains.python.debugger.variablesview.usertyperenderers;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;

public class ConfigureTypeRenderersHyperLink extends XDebuggerTreeNodeHyperlink {
  private final String typeRendererId;
  private final Project project;

  public ConfigureTypeRenderersHyperLink(String typeRendererId, Project project) {
    super("Configure type renderers");
    this.typeRendererId = typeRendererId;
    this.project = project;
  }

  public String getTypeRendererId() { return typeRendererId; }
}
