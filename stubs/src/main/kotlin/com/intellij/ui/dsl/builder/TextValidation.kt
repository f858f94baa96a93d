// Stand-in for the host's UI DSL checks of a text field's trimmed text.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.validation.DialogValidation
import javax.swing.text.JTextComponent

fun <T : JTextComponent> Cell<T>.trimmedTextValidation(vararg validations: DialogValidation.WithParameter<() -> String>): Cell<T> = apply {
  for (validation in validations) {
    val check = validation.curry { component.text.trim() }
    validationOnApply { check.validate()?.let { ValidationInfo(it.message, component) } }
  }
}
