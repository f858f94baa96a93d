// Stand-in for the host's user-data holder with atomic updates.
package com.intellij.openapi.util;

public interface UserDataHolderEx extends UserDataHolder {
  <T> T putUserDataIfAbsent(Key<T> key, T value);
  <T> boolean replace(Key<T> key, T oldValue, T newValue);

  /** The value under the key, created by the producer and stored if there is none yet. */
  default <T> T getOrCreateUserData(Key<T> key, java.util.function.Supplier<? extends T> producer) {
    T value = getUserData(key);
    return value != null ? value : putUserDataIfAbsent(key, producer.get());
  }
}
