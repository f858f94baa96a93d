/*
 * Persists a project-level set of trusted notebook paths in the workspace file, tagged with the ID
 * of the current installation. Paths under the project base directory are stored relative to it,
 * and other paths are stored absolute. The event methods add and remove entries, FileSpecificView
 * reads or toggles a single file's entry, and getForEditor maps an editor to that view.
 */
package com.intellij.jupyter.core.jupyter.trust

import com.intellij.openapi.application.PermanentInstallationID
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.XCollection
import org.jetbrains.annotations.ApiStatus
import java.io.File
import kotlin.ReplaceWith

@Service(Service.Level.PROJECT)
@State(name="JupyterTrust", storages = [Storage("\$PRODUCT_WORKSPACE_FILE\$")])
@Deprecated("It should be removed after 1-2 years of migration",
            replaceWith = ReplaceWith("JupyterTrustManager"))
@ApiStatus.ScheduledForRemoval
class JupyterFileTrustManager(project: Project) : PersistentStateComponent<JupyterFileTrustManager.Trust> {
  /**
   * Serialized state: id is the installation the set belongs to, and files holds the stored paths.
   */
  data class Trust(@Attribute val id: String = "", @XCollection val files: MutableSet<String> = HashSet())

  private val installationID = PermanentInstallationID.get()

  /**
   * The live state starts with the current installation ID, so saved state always carries it.
   */
  private val trust = Trust(installationID)

  private val basePathFile = File(project.basePath ?: "")

  init {
    assert(!project.isDefault)
  }

  /**
   * With base /proj, /proj/a/b.ipynb becomes a/b.ipynb and /other/x.ipynb stays absolute; the
   * strict ancestor check returns the full path for the base directory itself.
   */
  private fun getPath(fullPath: String): String {
    val jf = File(fullPath)

    return if (FileUtil.isAncestor(basePathFile, jf, true)) FileUtil.getRelativePath(basePathFile, jf) ?: fullPath
    else fullPath
  }

  override fun getState(): Trust {
    return trust
  }

  override fun loadState(state: Trust) {
    // State saved by a different installation is ignored, and the current set is kept.
    if (state.id != installationID) return
    trust.files.clear()
    // Entries whose file no longer exists, either as an absolute path or relative to the base
    // directory, are dropped on load.
    trust.files.addAll(state.files.filter { File(it).exists() || File(basePathFile, it).exists() })
  }

  fun fileMoved(fromFullPath: String, toFullPath: String) {
    val fromPath = getPath(fromFullPath)
    // The destination is added only if the source was trusted, so moving an untrusted file changes
    // nothing.
    if (removeFileInternal(fromPath)) fileCreated(toFullPath)
  }

  fun fileCopied(fromFullPath: String, toFullPath: String) {
    val fromPath = getPath(fromFullPath)
    // A copy becomes trusted only when its source is trusted.
    if (trust.files.contains(fromPath)) fileCreated(toFullPath)
  }

  fun fileCreated(fullPath: String) {
    val path = getPath(fullPath)
    if (!trust.files.contains(path)) addFileInternal(path)
  }

  fun fileDeleted(fullPath: String) {
    removeFileInternal(getPath(fullPath))
  }

  fun asFileSpecificView(fullPath: String): FileSpecificView {
    return FileSpecificView(getPath(fullPath))
  }

  private fun addFileInternal(relativePath: String) {
    trust.files.add(relativePath)
  }

  private fun removeFileInternal(relativePath: String) = trust.files.remove(relativePath)

  inner class FileSpecificView(private val relativePath: String) {
    // Setting true adds the path and setting false removes it, so the change goes straight into
    // the persisted set.
    var trusted: Boolean
      get() = trust.files.contains(relativePath)
      set(value) {
        if (value) addFileInternal(relativePath)
        else removeFileInternal(relativePath)
      }
  }

  companion object {
    fun getTrustManager(project: Project): JupyterFileTrustManager = project.service<JupyterFileTrustManager>()

    /**
     * Returns null when the editor has no project, or when no file can be found either from the
     * editor or from its document.
     */
    fun getForEditor(editor: Editor): FileSpecificView? {
      val project = editor.project ?: return null
      val manager = getTrustManager(project)
      val path = (editor.virtualFile
                  ?: FileDocumentManager.getInstance().getFile(editor.document)
                  ?: return null
                 ).path
      return manager.asFileSpecificView(path)
    }
  }
}
