// Stand-in for the host's data contexts of Swing components: a component's data comes from its provider.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import java.awt.Component;
import javax.swing.JComponent;

public class DataManager {
  private static final String PROVIDER_KEY = "com.intellij.ide.DataManager.dataProvider";
  private static final DataManager INSTANCE = new DataManager();

  public static DataManager getInstance() { return INSTANCE; }

  /** The data context of the focused component, resolved at once. */
  public org.jetbrains.concurrency.Promise<DataContext> getDataContextFromFocusAsync() {
    Component focused = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return new org.jetbrains.concurrency.AsyncPromise<>(java.util.concurrent.CompletableFuture.completedFuture(getDataContext(focused)));
  }

  public static void registerDataProvider(JComponent component, DataProvider provider) { component.putClientProperty(PROVIDER_KEY, provider); }

  /** The provider of the component, or null when it has none. */
  public static DataProvider getDataProvider(JComponent component) { return (DataProvider)component.getClientProperty(PROVIDER_KEY); }

  /** The data of the component and its parents, the nearest provider first. */
  public DataContext getDataContext(Component component) {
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
