/*
 * Converts lists of notebook output keys to and from JSON elements through one shared Json
 * instance that is built lazily. That instance registers each concrete output key class under the
 * NotebookOutputDataKey base type, along with both web output info kinds. Encoding therefore
 * writes a type discriminator, and decoding uses it to pick the matching subclass. Both directions
 * must use this same formatter so the discriminators agree.
 */
package com.intellij.jupyter.split.common.utils

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterBrowserOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterImageOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterJsonDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterMarkdownOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterSvgDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.tables.JupyterTableOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

object JupyterRemoteOutputsUtils {
  /**
   * Built on first access. A key class not registered in this module cannot be encoded or decoded
   * polymorphically.
   */
  val jsonFormatter by lazy {
    val module = SerializersModule {
      polymorphic(NotebookOutputDataKey::class) {
        subclass(JupyterBrowserOutputDataKey::class, JupyterBrowserOutputDataKey.serializer())
        subclass(JupyterErrorOutputDataKey::class, JupyterErrorOutputDataKey.serializer())
        subclass(JupyterImageOutputDataKey::class, JupyterImageOutputDataKey.serializer())
        subclass(JupyterJsonDataKey::class, JupyterJsonDataKey.serializer())
        subclass(JupyterMarkdownOutputDataKey::class, JupyterMarkdownOutputDataKey.serializer())
        subclass(JupyterSvgDataKey::class, JupyterSvgDataKey.serializer())
        subclass(JupyterTableOutputDataKey::class, JupyterTableOutputDataKey.serializer())
        subclass(JupyterTextOutputDataKey::class, JupyterTextOutputDataKey.serializer())
      }

      // Lets any value typed as JupyterWebOutputInfo resolve to Output or JavaScript.
      polymorphic(JupyterWebOutputInfo::class) {
        subclass(JupyterWebOutputInfo.Output::class, JupyterWebOutputInfo.Output.serializer())
        subclass(JupyterWebOutputInfo.JavaScript::class, JupyterWebOutputInfo.JavaScript.serializer())
      }
    }
    // Other settings stay at their defaults, so the discriminator key is "type" and decoding
    // rejects unknown keys.
    Json {
      serializersModule = module
    }
  }

  fun encodeToJsonElementList(notebookOutputDataKeys: List<NotebookOutputDataKey>) : List<JsonElement> {
   // Passing the base type as the type argument makes the encoder write each element's
   // discriminator. List order is kept.
   return notebookOutputDataKeys.map { jsonFormatter.encodeToJsonElement<NotebookOutputDataKey>(it) }
  }

  fun decodeFromJsonElement(list: List<JsonElement>) : List<NotebookOutputDataKey>{
    // Throws if any element's discriminator is unregistered, and then no list is returned.
    return list.map { jsonFormatter.decodeFromJsonElement<NotebookOutputDataKey>(it) }
  }
}
