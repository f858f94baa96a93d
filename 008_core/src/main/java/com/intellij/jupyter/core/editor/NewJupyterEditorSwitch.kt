/*
 * Holds a process-wide switch for header editing. Production code only reads it, while tests set
 * it and have it restored when their disposable is disposed.
 */
package com.intellij.jupyter.core.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import org.jetbrains.annotations.TestOnly

object NewJupyterEditorSwitch {
  /**
   * Volatile so a value set on one thread is seen by readers on other threads.
   */
  @Volatile
  private var isHeaderEditingAllowed: Boolean = false

  @JvmStatic
  fun isHeaderEditingAllowed(): Boolean = isHeaderEditingAllowed

  /**
   * Sets the flag and restores the previous value when [disposable] is disposed.
   */
  @TestOnly
  @JvmStatic
  fun setHeaderEditingAllowed(value: Boolean, disposable: Disposable) {
    val old = isHeaderEditingAllowed
    // Captures the value before this call, so nested test overrides unwind in reverse order as
    // their disposables are disposed.
    Disposer.register(disposable) { isHeaderEditingAllowed = old }
    isHeaderEditingAllowed = value
  }
}
