/*
 * Serializable run mode for a cell, with a single value, RUN.
 */
package com.intellij.jupyter.core.jupyter.actions

import kotlinx.serialization.Serializable

@Serializable
enum class CellRunMode {
  RUN
}
