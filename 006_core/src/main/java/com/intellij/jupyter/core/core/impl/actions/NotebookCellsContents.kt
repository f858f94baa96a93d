/*
 * Small helpers for notebook cell text and for typed reads of clipboard transfer data.
 */
package com.intellij.jupyter.core.core.impl.actions

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

private const val cellHeader = "#%%"

/**
 * Example: "x = 1" becomes the cell header, a newline, then "x = 1"; text that already starts with
 * the header is returned unchanged.
 */
internal fun addCellHeader(code: String): String = if (code.startsWith(cellHeader)) code else "$cellHeader\n$code"

private inline fun <reified T> Transferable.safeGetData(flavor: DataFlavor): T? =
  if (isDataFlavorSupported(flavor)) getTransferData(flavor) as? T else null
