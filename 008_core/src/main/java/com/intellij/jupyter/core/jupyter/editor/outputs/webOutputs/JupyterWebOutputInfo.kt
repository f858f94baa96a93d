/*
 * Describes content for notebook web outputs as one of two serializable variants, each with an id
 * plus the cell and output position it belongs to. Output carries one string payload with a flag.
 * JavaScript carries an array of strings and keeps its positions in its own fields.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import java.util.Arrays

import kotlinx.serialization.Serializable

sealed interface JupyterWebOutputInfo {
  val id: String
  val cellIndex: Int
  val outputIndex: Int

  @Serializable
  class Output(
    val output: String,
    override val id: String,
    override val cellIndex: Int,
    override val outputIndex: Int,
    val unsafeContentMarker: Boolean
  ) : JupyterWebOutputInfo {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      if (!super.equals(other)) return false
      other as Output
      return output == other.output
    }

    override fun hashCode(): Int {
      var result = super.hashCode()
      result = 31 * result + output.hashCode()
      return result
    }
  }

  @Serializable
  class JavaScript(val output: Array<String>, override val id: String) : JupyterWebOutputInfo {
    /**
     * Both indices start at 0, and their setters are private, so code outside this class can only
     * read them.
     */
    override var outputIndex: Int = 0
      private set
    override var cellIndex: Int = 0
      private set

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      if (!super.equals(other)) return false
      other as JavaScript
      // Arrays.equals compares the string arrays element by element, whereas == on arrays would
      // only compare references.
      return Arrays.equals(output, other.output)
    }

    override fun hashCode(): Int {
      var result = super.hashCode()
      // Arrays.hashCode hashes the array contents, which keeps it consistent with the
      // Arrays.equals check above.
      result = 31 * result + Arrays.hashCode(output)
      return result
    }
  }
}
