// Stand-in for the host's field checks built from a message function: the message when the value is not valid, else null.
package com.intellij.openapi.ui.validation

import com.intellij.openapi.ui.ValidationInfo

fun <T> validationErrorFor(isNotValid: (T) -> String?): DialogValidation.WithParameter<() -> T> =
  DialogValidation.WithParameter { getter -> DialogValidation { isNotValid(getter())?.let { ValidationInfo(it) } } }
