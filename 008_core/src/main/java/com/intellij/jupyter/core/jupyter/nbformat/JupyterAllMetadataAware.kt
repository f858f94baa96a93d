/*
 * Exposes a deep copy of all metadata and a setter that replaces it.
 */
package com.intellij.jupyter.core.jupyter.nbformat

interface JupyterAllMetadataAware<T> {
	val allMetadataDeepCopy: T
	fun setAllMetadataFrom(value: T)
}
