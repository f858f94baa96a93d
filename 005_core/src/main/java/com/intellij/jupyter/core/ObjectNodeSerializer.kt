/*
 * Writes an ObjectNode as a JSON object field by field. It leaves out the jetTransient entry and
 * passes every other value to the provider's default serialization.
 */
package com.intellij.jupyter.core

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.node.ObjectNode

internal class ObjectNodeSerializer : JsonSerializer<ObjectNode>() {
  override fun serialize(value: ObjectNode, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeStartObject()
    for ((key, node) in value.properties()) {
      // Skip transient values
      if (key == "jetTransient")
        continue

      gen.writeFieldName(key)
      // Delegate back to default serialization mechanism
      serializers.defaultSerializeValue(node, gen)
    }
    gen.writeEndObject()
  }
}
