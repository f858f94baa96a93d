/*
 * Holds, through Jackson, which table of which data source a data input cell imports and the
 * variable it fills. Null fields are left out of the JSON, keys are written in alphabetical order,
 * and unknown keys are ignored when reading.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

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
    const val KEY: String = "import_data_from_table"

    /**
     * Every field is null here, so hasTableMetadata returns false for this instance.
     */
    val default: JupyterDataInputCellTableMetadata = JupyterDataInputCellTableMetadata(null, null, null, null)
  }

  fun hasTableMetadata(): Boolean {
    // Both values must be non-blank: for example, a path "t" with an id of " " gives false. The
    // table and variable names are not checked.
    return !tableObjectPath.isNullOrBlank() && !dataSourceUniqueId.isNullOrBlank()
  }
}
