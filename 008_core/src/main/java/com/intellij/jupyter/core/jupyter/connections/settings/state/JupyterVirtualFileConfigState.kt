/*
 * Keeps an app-wide, persisted mapping from a virtual file's key to a configuration id, plus the
 * time each mapping was registered, in an XML file that does not roam. Callers look up, register
 * or remove a file's config, and clearConfig drops every file that points to a given config id.
 * Each method here updates both maps under the same key, and the timestamps decide which entries
 * are dropped once there are more than MAX_COUNT, which is enforced each time the state is loaded.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.util.xmlb.XmlSerializerUtil

@State(
  name = "VirtualFileConfigStorage",
  storages = [Storage(value = "virtual-file-settings.xml", roamingType = RoamingType.DISABLED)]
)
@Service(Service.Level.APP)
internal class JupyterVirtualFileConfigState : PersistentStateComponent<JupyterVirtualFileConfigState>, Disposable.Default {
  var fileToConfig: MutableMap<@NlsSafe String, @NlsSafe String> = mutableMapOf()
  /**
   * Same keys as fileToConfig; the value is the System.currentTimeMillis() of the last
   * registration and is used only to order entries when trimming.
   */
  var fileTimestamp: MutableMap<@NlsSafe String, @NlsSafe Long> = mutableMapOf()
  override fun getState(): JupyterVirtualFileConfigState {
    return this
  }

  override fun loadState(state: JupyterVirtualFileConfigState) {
    XmlSerializerUtil.copyBean(state, this)
    // Trims right after the stored values are copied in, so a file with too many entries loads as
    // at most MAX_COUNT of the newest.
    clearOverLimitConfigs()
  }

  fun getFileConfig(file: VirtualFile): String? {
    return fileToConfig[getFileId(file)]
  }

  fun clearConfig(configId: @NlsSafe String) {
    // Keys are collected into a list first so the maps are not changed while their entries are
    // being iterated.
    val fileWithConfig = fileToConfig
      .entries
      .filter { it.value == configId }
      .map { it.key }
    fileWithConfig.forEach {
      fileToConfig.remove(it)
      fileTimestamp.remove(it)
    }
  }

  fun registerFileConfig(file: VirtualFile, configId: @NlsSafe String) {
    fileToConfig[getFileId(file)] = configId
    fileTimestamp[getFileId(file)] = System.currentTimeMillis()
  }

  fun removeFileConfig(file: VirtualFile) {
    fileToConfig.remove(getFileId(file))
    fileTimestamp.remove(getFileId(file))
  }

  // Drops the oldest registered entries so that at most MAX_COUNT remain.
  fun clearOverLimitConfigs() {
    if (fileToConfig.size <= MAX_COUNT) return
    // Example: 103 mappings gives countForRemove 3, so the three keys with the smallest timestamps
    // are removed from both maps.
    val countForRemove = fileToConfig.size - MAX_COUNT
    val oldKeys = fileTimestamp.entries.sortedBy { it.value }
      .take(countForRemove)
      .map { it.key }
    oldKeys.forEach {
      fileToConfig.remove(it)
      fileTimestamp.remove(it)
    }
  }

  companion object {
    private const val MAX_COUNT: Int = 100
    fun getInstance(): JupyterVirtualFileConfigState {
      return ApplicationManager.getApplication().service()
    }

    @NlsSafe
    private fun getFileId(file: VirtualFile): String {
      // Files with a numeric id are keyed by that id, and any other file by its path, so the two
      // kinds of key never share a lookup.
      if (file is VirtualFileWithId) {
        return file.id.toString()
      }
      return file.path
    }
  }
}
