// Stand-in for the host's environment variables field: shows and edits NAME=value pairs separated by ';'.
package com.intellij.execution.configuration;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EnvironmentVariablesTextFieldWithBrowseButton extends JPanel {
  private final JTextField field = new JTextField();

  /**
   * Holds only the text field, with no browse button or variables dialog as in the host.
   */
  public EnvironmentVariablesTextFieldWithBrowseButton() {
    super(new BorderLayout());
    add(field, BorderLayout.CENTER);
  }

  /** Calls [listener] each time the text of the variables changes. */
  public void addChangeListener(javax.swing.event.ChangeListener listener) {
    field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { listener.stateChanged(new javax.swing.event.ChangeEvent(this)); }
      @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { listener.stateChanged(new javax.swing.event.ChangeEvent(this)); }
      @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { listener.stateChanged(new javax.swing.event.ChangeEvent(this)); }
    });
  }

  public Map<String, String> getEnvs() {
    Map<String, String> envs = new LinkedHashMap<>();
    for (String pair : field.getText().split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) envs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
    }
    return envs;
  }

  public void setEnvs(Map<String, String> envs) {
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> e : envs.entrySet()) {
      if (text.length() > 0) text.append(';');
      text.append(e.getKey()).append('=').append(e.getValue());
    }
    field.setText(text.toString());
  }
}
