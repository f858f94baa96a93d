// Stand-in for the host's check of a form field: null when the input is valid.
package com.intellij.openapi.ui.validation

import com.intellij.openapi.ui.ValidationInfo

fun interface DialogValidation {
  fun validate(): ValidationInfo?

  /** A check that needs a value (here: a getter of it) to become a field check. */
  fun interface WithParameter<T> {
    fun curry(parameter: T): DialogValidation
  }
}
