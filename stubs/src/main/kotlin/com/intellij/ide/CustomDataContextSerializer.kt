// Stand-in for the host's extension that lets a data context entry cross from frontend to backend: its key and serializer.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataKey
import kotlinx.serialization.KSerializer

interface CustomDataContextSerializer<T : Any> {
  val key: DataKey<T>
  val serializer: KSerializer<T>
}
