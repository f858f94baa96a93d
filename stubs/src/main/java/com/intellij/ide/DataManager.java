// Stand-in for the host's data contexts of Swing components: a component's data comes from its provider.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import java.awt.Component;
import javax.swing.JComponent;

public class DataManager {
  private static final String PROVIDER_KEY = "com.intellij.ide.DataManager.dataProvider";

  public static void registerDataProvider(JComponent component, DataProvider provider) { component.putClientProperty(PROVIDER_KEY, provider); }

  /** The provider of the component, or null when it has none. */
  public static DataProvider getDataProvider(JComponent component) { return (DataProvider)component.getClientProperty(PROVIDER_KEY); }

  /** The data of the component and its parents, the nearest provider first. */
  public static DataContext getDataContext(Component component) {
    return dataId -> {
      for (Component c = component; c != null; c = c.getParent()) {
        if (c instanceof JComponent j && getDataProvider(j) != null) {
          Object data = getDataProvider(j).getData(dataId);
          if (data != null) return data;
        }
      }
      return null;
    };
  }
}
