/*
 * Describes a source by name or path, an optional reference, hints, nested sources, adapter data
 * and checksums.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface Source {
  val name: String?
  val path: String?
  val sourceReference: Int?
  val presentationHint: SourcePresentationHint?
  val origin: String?
  val sources: List<Source>?
  val adapterData: Any?
  val checksums: List<Checksum>?
}
