package com.intellij.jupyter.core.jupyter.data.input

import java.io.File

/**
 * Dropped files split in two: those a table-data handler can import (as data-input cell metadata)
 * and the rest, which are opened in tabs.
 */
internal data class FilteredFiles(
  val filesWithHandlers: List<JupyterDataInputCellMetadata>,
  val otherFiles: List<File>,
)
