/*
 * Gives the JSON shape of a cell's table-import settings, stored under "import_data_from_table".
 * It also provides an all-null default and a check for whether a table is really chosen.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

/**
 * Null fields are left out and keys are written alphabetically. Unknown keys are skipped on
 * reading, so extra metadata fields don't make deserialization fail.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
data class JupyterDataInputCellTableMetadata(
  @JsonProperty("data_source_unique_id") val dataSourceUniqueId: String?,
  @JsonProperty("table_object_path") val tableObjectPath: String?,
  @JsonProperty("table_name") val tableName: String?,
  @JsonProperty("variable_name") val variableName: String?,
) {
  companion object {
    const val key = "import_data_from_table"

    val default = JupyterDataInputCellTableMetadata(
      null,
      null,
      null,
      null,
    )
  }

  /**
   * Needs both a non-blank object path and a non-blank data source id; name and variable don't
   * matter, so the default gives false.
   */
  fun hasTableMetadata(): Boolean = tableObjectPath.isNullOrBlank().not() && dataSourceUniqueId.isNullOrBlank().not()
}
