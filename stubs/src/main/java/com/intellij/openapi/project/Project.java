// Stand-in for the host's project: a named folder with its own services and user data.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

public interface Project extends UserDataHolder, Disposable {
  String DIRECTORY_STORE_FOLDER = ".idea";
  String getName();
  String getBasePath();
  boolean isDisposed();
  boolean isDefault();
  default boolean isInitialized() { return !isDisposed(); }
  default boolean isOpen() { return !isDisposed(); }
  <T> T getService(Class<T> serviceClass);
  com.intellij.util.messages.MessageBus getMessageBus();
}
