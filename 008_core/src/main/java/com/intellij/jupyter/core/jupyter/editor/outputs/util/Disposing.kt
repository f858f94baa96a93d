/*
 * Clears the user-data slot for a key and, if the value it held is Disposable, disposes it through
 * Disposer.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder

fun <T> UserDataHolder.removeAndDisposeUserData(key: Key<T>) {
    // An empty slot returns at once.
    val data = getUserData(key) ?: return
    putUserData(key, null)
    (data as? Disposable)?.let { Disposer.dispose(it) }
}
