// Stand-in for the host Python debugger's settings of user type renderers.
package com.jetbrains.python.debugger.variablesview.usertyperenderers;

import com.intellij.openapi.application.ApplicationManager;
import com.jetbrains.python.debugger.PyUserTypeRenderer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps renderers in a list that starts empty; getApplicableRenderers copies each one unfiltered.
 */
public class PyUserTypeRenderersSettings {
  private final List<PyUserNodeRenderer> renderers = new ArrayList<>();

  public static PyUserTypeRenderersSettings getInstance() {
    return ApplicationManager.getApplication().getService(PyUserTypeRenderersSettings.class);
  }

  public List<PyUserNodeRenderer> getRenderers() { return renderers; }

  public ArrayList<PyUserTypeRenderer> getApplicableRenderers() {
    ArrayList<PyUserTypeRenderer> result = new ArrayList<>();
    for (PyUserNodeRenderer r : renderers) result.add(new PyUserTypeRenderer(r.getToType(), r.getValueExpression()));
    return result;
  }
}
