/*
 * Immutable data implementation of Source in which every field is optional and defaults to null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

/**
 * The nested sources list holds the Source interface type, so its entries need not be SourceImpl.
 */
data class SourceImpl(
  override val name: String? = null,
  override val path: String? = null,
  override val sourceReference: Int? = null,
  override val presentationHint: SourcePresentationHint? = null,
  override val origin: String? = null,
  override val sources: List<Source>? = null,
  override val adapterData: Any? = null,
  override val checksums: List<Checksum>? = null
) :Source
