/*
 * Enumerates five situations that data-input code generation can be asked about.
 */
package com.intellij.jupyter.core.editor.handlers

enum class DataInputCodeGenerationContext {
  ON_DROP,
  FOR_EXECUTION,
  AFTER_LOADING,
  BEFORE_SAVE,
  FOR_CONVERSION,
}
