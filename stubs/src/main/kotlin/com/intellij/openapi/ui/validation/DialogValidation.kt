// Stand-in for the host's check of a form field: null when the input is valid.
package com.intellij.openapi.ui.validation

import com.intellij.openapi.ui.ValidationInfo

fun interface DialogValidation {
  fun validate(): ValidationInfo?
}
