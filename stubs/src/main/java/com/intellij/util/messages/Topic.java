// Stand-in for the host's message bus topic: a named listener interface.
package com.intellij.util.messages;

public class Topic<L> {
  /** Marks a topic published on a project's bus. */
  @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.CLASS)
  public @interface ProjectLevel {}
  /** Marks a topic published on the application's bus. */
  @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.CLASS)
  public @interface AppLevel {}

  public enum BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

  private final String displayName;
  private final Class<L> listenerClass;
  private final BroadcastDirection direction;

  public Topic(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
    this.displayName = displayName;
    this.listenerClass = listenerClass;
    this.direction = direction;
  }
  public Topic(String displayName, Class<L> listenerClass) { this(displayName, listenerClass, BroadcastDirection.TO_CHILDREN); }
  public Topic(Class<L> listenerClass) { this(listenerClass.getSimpleName(), listenerClass); }
  public Topic(Class<L> listenerClass, BroadcastDirection direction) { this(listenerClass.getSimpleName(), listenerClass, direction); }
  /**
   * This stub drops immediateDelivery, unlike the host's topic, which keeps the flag for its
   * message bus.
   */
  public Topic(Class<L> listenerClass, BroadcastDirection direction, boolean immediateDelivery) { this(listenerClass, direction); }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass) { return new Topic<>(displayName, listenerClass); }
  public static <L> Topic<L> create(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
    return new Topic<>(displayName, listenerClass, direction);
  }

  public String getDisplayName() { return displayName; }
  public Class<L> getListenerClass() { return listenerClass; }
  public BroadcastDirection getBroadcastDirection() { return direction; }

  @Override
  public String toString() { return displayName; }
}
