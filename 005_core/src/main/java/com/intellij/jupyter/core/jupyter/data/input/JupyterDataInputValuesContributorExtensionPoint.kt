package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.ApiStatus

/**
 * Implementations supply candidate files and database tables for notebook data input.
 */
@ApiStatus.Internal
interface JupyterDataInputValuesContributorExtensionPoint {
  /**
   * dataSourceUniqueId is the key passed back to getNameOfDataSource to resolve a display name.
   */
  data class TableInfo(
    val dataSourceUniqueId: String,
    val connectionName: String,
    val tableObjectPath: String,
    val tableName: @NlsSafe String,
    val schemaName: String,
  )

  /**
   * Files that can be used as a data input.
   *
   * @param project current project
   * @return list of files
   */
  fun getFiles(project: Project): List<VirtualFile>

  /**
   * Tables from connected data sources.
   *
   * @param project current project
   * @return list of [TableInfo] that represent connected tables
   */
  fun getTables(project: Project): List<TableInfo>

  /**
   * Name of the data source with the given identifier.
   *
   * @param project current project
   * @param dataSourceUniqueId unique data source identifier
   * @return data source name or `null`
   */
  @NlsSafe
  fun getNameOfDataSource(project: Project, dataSourceUniqueId: String): String?

  companion object {
    /**
     * This identifier must match the extension point name declared in the plugin descriptor, or
     * registered implementations will not be found.
     */
    internal val EP_NAME: ExtensionPointName<JupyterDataInputValuesContributorExtensionPoint> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputValuesContributorExtensionPoint")
  }
}
