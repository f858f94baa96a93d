/*
 * Persists SHA-256 hashes of the unsafe display outputs a user has accepted, so a notebook counts
 * as trusted when the hash of its current unsafe outputs is in the stored set. saveTrustedNotebook
 * computes and appends a hash, and isNotebookTrusted computes the same hash and looks it up. That
 * lookup is memoised per notebook until the next hash is added. The in-memory set mirrors the
 * persisted list and is rebuilt in loadState.
 */
package com.intellij.jupyter.core.jupyter.trust

import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.openapi.application.PermanentInstallationID
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.io.DigestUtil
import com.intellij.util.xmlb.annotations.XCollection

import java.security.MessageDigest
import java.util.Base64
import java.util.WeakHashMap

@Service
@State(
  name = "JupyterTrustHash",
  storages = [
    Storage("jupyterHashTrust.xml"),
  ],
)
internal class JupyterHashTrustManager : PersistentStateComponent<JupyterHashTrustManager.Trust> {
  private val trust = Trust()
  private val hashed = mutableSetOf<String>()

  // Trust status per notebook, flushed whenever a new hash is added
  @Transient
  private val cachedTrust: WeakHashMap<JupyterNotebook, Boolean> = WeakHashMap()

  override fun getState(): Trust = trust

  override fun loadState(state: Trust) {
    // Over the limit, the oldest entries are dropped: 65,536 stored hashes minus 65,535/4 = 16,383
    // leaves 49,153.
    val current = if (state.hashed.size > CACHE_MAX_SIZE) state.hashed.drop(CACHE_MAX_SIZE / 4)
    else state.hashed
    trust.hashed = current
    hashed.clear()
    hashed.addAll(trust.hashed)
  }

  data class Trust(
    @XCollection
    var hashed: List<String> = listOf(),
  )

  fun saveTrustedNotebook(notebook: JupyterNotebook) {
    val hash = calculateHash(notebook) ?: return // Nothing to trust
    addHash(hash)
  }

  fun isNotebookTrusted(notebook: JupyterNotebook): Boolean =
    cachedTrust.getOrPut(notebook) {
      // A notebook with no unsafe outputs yields null and is treated as trusted, and that result
      // is cached like any other.
      val hash = calculateHash(notebook) ?: return@getOrPut true // it is trusted since there is nothing to trust
      hash in hashed
    }

  private fun calculateHash(notebook: JupyterNotebook): String? {
    // Compute outputs in same order as in notebook to make always same hash for same input
    val cells = notebook.computeCells()
    val untrustedOutputs = cells.flatMap { cell ->
      val display = cell.outputs?.outputs
        ?.filterIsInstance<JupyterDisplayDataOutput>() ?: emptyList()
      display.flatMap { dataOutput ->
        val data = dataOutput.data
        // Order follows cells, then display outputs, then the order of UNSAFE_OUTPUTS, so the same
        // content always gives the same digest.
        MimeType.UNSAFE_OUTPUTS.mapNotNull { data.getAsString(it.mimeType) }
      }
    }

    if (untrustedOutputs.isEmpty()) return null

    // Because the installation id is hashed first, a hash stored on one installation does not
    // match the same notebook on another.
    val digest: MessageDigest = DigestUtil.sha256()
    // Add installation id to create unique hash on every installation
    digest.update(PermanentInstallationID.get().toByteArray())
    for (data in untrustedOutputs) {
      digest.update(data.toByteArray())
    }
    val hash = Base64.getEncoder().encodeToString(digest.digest())
    return hash
  }

  /**
   * @param hash for untrusted block
   */
  private fun addHash(hash: String) {
    hashed.add(hash)
    // The set serves lookups and the list is what getState persists, so both must be updated
    // together.
    trust.hashed = trust.hashed + hash

    // Clearing lets notebooks cached as untrusted be re-evaluated against the new hash.
    cachedTrust.clear()
  }

  companion object {
    private const val CACHE_MAX_SIZE = 64 * 1024 - 1

    fun getIsTrusted(notebook: JupyterNotebook) = service<JupyterHashTrustManager>().isNotebookTrusted(notebook)

    fun saveTrustedNotebook(notebook: JupyterNotebook) = service<JupyterHashTrustManager>().saveTrustedNotebook(notebook)
  }

}
