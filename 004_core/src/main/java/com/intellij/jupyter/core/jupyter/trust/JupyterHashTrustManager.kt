package com.intellij.jupyter.core.jupyter.trust

import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.annotations.XCollection

import java.security.MessageDigest

import org.jetbrains.annotations.ApiStatus

/**
 * Application-wide persisted set of hex digests of unsafe display-data payloads; an output list
 * counts as trusted only when every such payload's digest is in the set.
 */
@Service
@State(name = "JupyterTrustHash", storages = [Storage("jupyterHashTrust.xml")])
@ApiStatus.Internal
class JupyterHashTrustManager : PersistentStateComponent<JupyterHashTrustManager.Trust> {

  companion object {
    fun getInstance(): JupyterHashTrustManager = service()

    /** Trusts the outputs of every cell of the notebook. */
    fun saveTrustedNotebook(notebook: JupyterNotebook) = notebook.computeCells().forEach { cell -> cell.outputs?.let { getInstance().trustOutputs(it) } }

    /** A notebook is trusted when the outputs of all its cells are. */
    fun getIsTrusted(notebook: JupyterNotebook): Boolean = notebook.computeCells().all { cell -> cell.outputs?.let { getInstance().isOutputTrusted(it) } ?: true }

    /**
     * Checked only in loadState; addHash keeps growing the set between loads.
     */
    private const val CACHE_MAX_SIZE = 65535
  }

  /**
   * getState hands out this same instance, so hashes added at runtime are what gets saved.
   */
  private val trust = Trust()

  override fun getState(): Trust {
    return trust
  }

  override fun loadState(state: Trust) {
    // take keeps the first elements in the set's iteration order, so that order decides which
    // hashes survive the cut.
    val newHashed = state.hashed
    // An oversized cache is cut down to a quarter of the limit
    trust.hashed = if (newHashed.size > CACHE_MAX_SIZE) newHashed.take(16383).toMutableSet() else newHashed
  }

  fun trustOutputs(outputs: JupyterOutputs) {
    getUnsafeOutputs(outputs).forEach {
      val hash = getHashForString(it)
      addHash(hash)
    }
  }

  fun isOutputTrusted(output: JupyterOutputs): Boolean {
    val unsafeOutputs = getUnsafeOutputs(output)
    // Output lists with no unsafe payload are trusted without computing any digest.
    if (unsafeOutputs.isEmpty()) return true

    // A single unknown payload makes the whole output list untrusted.
    return unsafeOutputs.all { trust.hashed.contains(getHashForString(it)) }
  }

  private fun getUnsafeOutputs(outputs: JupyterOutputs): List<String> {
    // Only display-data outputs are inspected, and from each only the string values of the MIME
    // types listed in UNSAFE_OUTPUTS.
    return outputs.outputs.filterIsInstance<JupyterDisplayDataOutput>().flatMap { dataOutput ->
      dataOutput.data.let { data ->
        MimeType.UNSAFE_OUTPUTS.mapNotNull { data.getAsString(it.mimeType) }
      }
    }
  }

  private fun getHashForString(str: String): String {
    val bytes = str.toByteArray(Charsets.UTF_8)
    val hash = MessageDigest.getInstance("MD5").digest(bytes)

    // Each digest byte becomes two lowercase hex digits (byte -1 gives "ff"), so a 16-byte digest
    // yields a 32-character key.
    return hash.joinToString("") { "%02x".format(it) }
  }

  private fun addHash(hash: String) {
    // Plus-assign builds a new set and reassigns the var, so it works whether the loaded set is
    // mutable or not.
    trust.hashed += hash
  }

  /**
   * A var, so loadState and addHash can replace the set.
   */
  data class Trust(@XCollection var hashed: Set<String> = mutableSetOf())
}
