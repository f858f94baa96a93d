// Stand-in for the host's project: a named folder with its own services and user data.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

public interface Project extends UserDataHolder, Disposable, com.intellij.openapi.components.ComponentManager {
  String DIRECTORY_STORE_FOLDER = ".idea";
  String getName();
  String getBasePath();
  /** The folder of [getBasePath], if it exists. */
  default com.intellij.openapi.vfs.VirtualFile getBaseDir() {
    String path = getBasePath();
    return path == null ? null : com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(path);
  }
  boolean isDisposed();
  boolean isDefault();
  default boolean isInitialized() { return !isDisposed(); }
  default boolean isOpen() { return !isDisposed(); }
  <T> T getService(Class<T> serviceClass);
  com.intellij.util.messages.MessageBus getMessageBus();
}
