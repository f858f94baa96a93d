// Stand-in for the Python plug-in's extension that adds a panel to its integrated tools (testing) settings page.
package com.jetbrains.python.configuration;

import com.intellij.openapi.ui.DialogPanel;

public interface PyIntegratedToolsTestPanelCustomizer {
  DialogPanel createPanel();
}
