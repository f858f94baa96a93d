package com.intellij.jupyter.core.fus

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.extensions.ExtensionPointName

interface TableDataTypeStringValueProvider {
  companion object {
    val EP = ExtensionPointName.create<TableDataTypeStringValueProvider>(
      "com.intellij.jupyter.core.fus.tableDataTypeStringValueProvider"
    )

    const val NOT_ANY: String = "NOT_ANY"

    /**
     * Never returns null: a null object or one that no provider recognizes is reported as NOT_ANY,
     * and the first provider returning non-null wins.
     */
    fun getTableDataType(dataObject: ObjectNode?, hasOutputInCurrentSession: Boolean): String {
      if (dataObject == null) {
        return NOT_ANY
      }
      return EP.extensionList.firstNotNullOfOrNull { it.getTableDataType(dataObject, hasOutputInCurrentSession) } ?: NOT_ANY
    }

    /**
     * NOT_ANY is always valid so the fallback from getTableDataType passes validation even with no
     * providers registered.
     */
    fun isValidType(type: String): Boolean {
      if (type == NOT_ANY) {
        return true
      }
      return EP.extensionList.any { it.isValidType(type) }
    }
  }

  /**
   * Returns the type of the data described by [dataObject], or null if this provider does not recognize it.
   * @param hasOutputInCurrentSession if table was shown in current session
   * @return description of datatype for usage statistics
   */
  fun getTableDataType(dataObject: ObjectNode, hasOutputInCurrentSession: Boolean): String?

  /**
   * Validate type returned by getTableDataType
   */
  fun isValidType(type: String): Boolean
}
