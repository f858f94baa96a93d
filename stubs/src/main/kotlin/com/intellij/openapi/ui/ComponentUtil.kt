// Stand-in for the host's helpers that keep user data on a Swing component as client properties.
package com.intellij.openapi.ui

import com.intellij.openapi.util.Key
import javax.swing.JComponent

fun <T> JComponent.putUserData(key: Key<T>, data: T?) {
  putClientProperty(key, data)
}
