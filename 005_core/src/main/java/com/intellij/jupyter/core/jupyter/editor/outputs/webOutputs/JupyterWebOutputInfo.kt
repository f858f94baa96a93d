/*
 * Models web-rendered notebook outputs as a closed set of two serializable kinds: script output
 * held as an array of strings, and a single output string with its cell and output positions. The
 * sealed interface gives callers an id, a cell index, an output index and an optional cell id for
 * either kind, so they can switch exhaustively over both.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import kotlinx.serialization.Serializable

sealed interface JupyterWebOutputInfo {
  val id: String
  val cellIndex: Int
  val outputIndex: Int
  /**
   * Nullable, so callers must handle outputs that have no cell id.
   */
  val cellId: String?

  @Serializable
  class JavaScript(
    val output: Array<String>,
    override val id: String
  ) : JupyterWebOutputInfo {
    // These start at 0, 0 and null, and their private setters mean only code inside this class can
    // change them.
    override var outputIndex: Int = 0
      private set
    override var cellIndex: Int = 0
      private set
    override var cellId: String? = null
      private set

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      if (!super.equals(other)) return false

      other as JavaScript

      if (!output.contentEquals(other.output)) return false

      return true
    }

    override fun hashCode(): Int {
      var result = super.hashCode()
      result = 31 * result + output.contentHashCode()
      return result
    }
  }

  @Serializable
  class Output(
    val output: String,
    override val id: String,
    override val cellIndex: Int,
    override val outputIndex: Int,
    val unsafeContentMarker: Boolean,
    override val cellId: String?
  ) : JupyterWebOutputInfo {

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      if (!super.equals(other)) return false

      other as Output

      if (output != other.output) return false

      return true
    }

    override fun hashCode(): Int {
      var result = super.hashCode()
      result = 31 * result + output.hashCode()
      return result
    }
  }
}
