// Stand-in for the host's container of services and listeners (the application, a project): its message bus.
package com.intellij.openapi.components;

public interface ComponentManager {
  com.intellij.util.messages.MessageBus getMessageBus();
}
