// Stand-in for the Python plug-in's variables view settings actions: the simplified view toggle and the values policy.
package com.jetbrains.python.debugger;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.jetbrains.python.debugger.settings.PyDebuggerSettings;
import java.util.ArrayList;
import java.util.List;

public final class PyVariableViewSettings {
  /** Toggles the simplified view of the debugger's variables. */
  public static class SimplifiedView extends ToggleAction {
    private final PyDebugProcess process;

    public SimplifiedView(PyDebugProcess process) {
      super("Simplified Variables View");
      this.process = process;
    }

    @Override public boolean isSelected(AnActionEvent e) { return PyDebuggerSettings.getInstance().isSimplifiedView(); }

    @Override public void setSelected(AnActionEvent e, boolean state) { PyDebuggerSettings.getInstance().setSimplifiedView(state); }
  }

  /** Called when the policy of loading values changes. */
  public interface ValuesPolicyListener {
    void valuesPolicyUpdated();
  }

  /** The choice of when values are loaded (synchronously, asynchronously, on demand). */
  public static class VariablesPolicyGroup extends DefaultActionGroup {
    private final List<ValuesPolicyListener> listeners = new ArrayList<>();

    public VariablesPolicyGroup() {
      super("Variables Loading Policy", true);
      for (PyDebuggerSettings.PyValuesPolicy policy : PyDebuggerSettings.PyValuesPolicy.values()) {
        add(new ToggleAction(policy.name()) {
          @Override public boolean isSelected(AnActionEvent e) { return PyDebuggerSettings.getInstance().getValuesPolicy() == policy; }

          @Override public void setSelected(AnActionEvent e, boolean state) {
            if (!state) return;
            PyDebuggerSettings.getInstance().setValuesPolicy(policy);
            listeners.forEach(ValuesPolicyListener::valuesPolicyUpdated);
          }
        });
      }
    }

    public void addValuesPolicyListener(ValuesPolicyListener listener) { listeners.add(listener); }
  }
}
