// Stand-in for the host's editor of settings: a component reset from and applied to a settings object.
package com.intellij.openapi.options;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public abstract class SettingsEditor<Settings> implements Disposable {
  private JComponent component;

  protected abstract void resetEditorFrom(Settings s);
  protected abstract void applyEditorTo(Settings s) throws ConfigurationException;
  protected abstract JComponent createEditor();

  public JComponent getComponent() {
    if (component == null) component = createEditor();
    return component;
  }
  public void resetFrom(Settings s) { resetEditorFrom(s); }
  public void applyTo(Settings s) throws ConfigurationException { applyEditorTo(s); }
  @Override public void dispose() {}
}
