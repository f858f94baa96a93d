// Stand-in for the host's HTTP proxy settings page: an empty page with nothing to apply.
package com.intellij.util.net;

import com.intellij.openapi.options.Configurable;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class HttpProxyConfigurable implements Configurable {
  @Override
  public String getDisplayName() { return "HTTP Proxy"; }

  @Override
  public JComponent createComponent() { return new JPanel(); }

  @Override
  public boolean isModified() { return false; }

  @Override
  public void apply() {}
}
