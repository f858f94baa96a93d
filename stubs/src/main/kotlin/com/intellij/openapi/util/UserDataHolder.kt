// Stand-in for the host's user-data holder: a map from typed keys to values.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolderEx {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) data.remove(key) else data[key] = value }

  @Suppress("UNCHECKED_CAST")
  override fun <T> putUserDataIfAbsent(key: Key<T>, value: T): T = data.putIfAbsent(key, value as Any) as T? ?: value
  override fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = synchronized(this) {
    if (getUserData(key) != oldValue) false else { putUserData(key, newValue); true }
  }
}

fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }

/** The value under [key], first stored from [producer] when there is none. */
fun <T : Any> UserDataHolder.getOrCreateUserData(key: Key<T>, producer: () -> T): T =
  synchronized(this) { getUserData(key) ?: producer().also { putUserData(key, it) } }

/** Like [getOrCreateUserData], without guarding against two threads creating the value at once. */
fun <T : Any> UserDataHolder.getOrCreateUserDataUnsafe(key: Key<T>, producer: () -> T): T =
  getUserData(key) ?: producer().also { putUserData(key, it) }
