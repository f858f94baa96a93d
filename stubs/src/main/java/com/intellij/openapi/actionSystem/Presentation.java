// Stand-in for the host's action presentation: text, description, icon, enabled and visible state.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public class Presentation {
  private String text;
  private String description;
  private Icon icon;
  private boolean enabled = true;
  private boolean visible = true;

  @Override
  public Presentation clone() {
    Presentation copy = new Presentation();
    copy.text = text;
    copy.description = description;
    copy.icon = icon;
    copy.enabled = enabled;
    copy.visible = visible;
    copy.popupGroup = popupGroup;
    copy.clientProperties.putAll(clientProperties);
    return copy;
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }
  /**
   * Ignores mayContainMnemonic and stores the text as given, while the platform's parses a
   * mnemonic marker out of it when the flag is true.
   */
  public void setText(String text, boolean mayContainMnemonic) { this.text = text; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  public boolean isEnabledAndVisible() { return enabled && visible; }
  private boolean popupGroup;
  private boolean hideGroupIfEmpty = true;
  /** Whether an action group shows as a submenu. */
  public boolean isPopupGroup() { return popupGroup; }
  public void setPopupGroup(boolean value) { popupGroup = value; }
  /** Whether an action group with no children is hidden. */
  public boolean isHideGroupIfEmpty() { return hideGroupIfEmpty; }
  public void setHideGroupIfEmpty(boolean value) { hideGroupIfEmpty = value; }
  private boolean disableGroupIfEmpty = true;
  /** Whether an action group with no children is shown disabled. */
  public boolean isDisableGroupIfEmpty() { return disableGroupIfEmpty; }
  public void setDisableGroupIfEmpty(boolean value) { disableGroupIfEmpty = value; }
  public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }

  private final java.util.Map<Object, Object> clientProperties = new java.util.concurrent.ConcurrentHashMap<>();
  private final java.beans.PropertyChangeSupport changeSupport = new java.beans.PropertyChangeSupport(this);
  @SuppressWarnings("unchecked")
  public <T> T getClientProperty(com.intellij.openapi.util.Key<T> key) { return (T)clientProperties.get(key); }
  public <T> void putClientProperty(com.intellij.openapi.util.Key<T> key, T value) {
    Object old = value == null ? clientProperties.remove(key) : clientProperties.put(key, value);
    changeSupport.firePropertyChange(key.toString(), old, value);
  }
  /**
   * Here only putClientProperty fires change events, while the platform's setters for text,
   * description, icon, enabled and visible fire them too.
   */
  public void addPropertyChangeListener(java.beans.PropertyChangeListener listener) { changeSupport.addPropertyChangeListener(listener); }

  private KeepPopupOnPerform keepPopupOnPerform = KeepPopupOnPerform.Never;
  public KeepPopupOnPerform getKeepPopupOnPerform() { return keepPopupOnPerform; }
  public void setKeepPopupOnPerform(KeepPopupOnPerform value) { keepPopupOnPerform = value; }
}
