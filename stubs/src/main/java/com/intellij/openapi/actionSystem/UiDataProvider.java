// Stand-in for the host's component that puts its data into a data sink on request.
package com.intellij.openapi.actionSystem;

public interface UiDataProvider {
  void uiDataSnapshot(DataSink sink);

  /** A panel holding the component that supplies the provider's data. */
  static javax.swing.JComponent wrapComponent(javax.swing.JComponent component, UiDataProvider provider) {
    class Wrapper extends javax.swing.JPanel implements UiDataProvider {
      Wrapper() { super(new java.awt.BorderLayout()); setOpaque(false); add(component, java.awt.BorderLayout.CENTER); }
      @Override public void uiDataSnapshot(DataSink sink) { provider.uiDataSnapshot(sink); }
    }
    return new Wrapper();
  }
}
