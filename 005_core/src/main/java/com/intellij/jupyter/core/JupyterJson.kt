/*
 * Builds the shared Jackson mapper used for notebook JSON, plus helpers around it. The mapper
 * reads and writes objects through their fields and caps string length from a registry value. It
 * writes ObjectNode through ObjectNodeSerializer, so the jetTransient entry kept by
 * getTransientObject and setTransientObject is left out of the output. readValueWrappingError
 * turns parse failures into exceptions that carry the raw text.
 */
package com.intellij.jupyter.core

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonFactoryBuilder
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.StreamReadConstraints
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.util.registry.Registry

val jackson: ObjectMapper = ObjectMapper(makeJsonFactoryWithMaxStringLength())
  .registerKotlinModule()
  .setVisibility()
  .also { objectMapper ->
    val module = SimpleModule()
    module.addSerializer(ObjectNode::class.java, ObjectNodeSerializer())

    objectMapper.registerModule(module)
  }

private fun makeJsonFactoryWithMaxStringLength(): JsonFactory {
  val maxStringLength = getStringLength()

  val constraints = StreamReadConstraints.defaults().rebuild()
    .maxStringLength(maxStringLength).build()

  val factory = JsonFactoryBuilder().streamReadConstraints(constraints).build()
  return factory
}

/**
 * Any failure reading the registry, including a missing key, falls back to 10_000_000 characters.
 */
private fun getStringLength(): Int {
  return try {
    Registry.get("jupyter.notebook.json.maxStringLength").asInteger()
  }
  catch (e: Throwable) {
    10_000_000
  }
}


/**
 * Only fields, of any visibility, are detected; getters, setters and creators are ignored.
 */
private fun ObjectMapper.setVisibility(): ObjectMapper {
  return setVisibility(serializationConfig.defaultVisibilityChecker
                         .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                         .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                         .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                         .withCreatorVisibility(JsonAutoDetect.Visibility.NONE))
}

/**
 * errorMessage is evaluated only on failure. Only JsonProcessingException is wrapped, with the
 * input attached as response.json; other exceptions pass through unchanged.
 */
inline fun <reified T> ObjectMapper.readValueWrappingError(json: String, errorMessage: () -> String): T {
  return try {
    readValue(json, T::class.java)
  }
  catch (err: JsonProcessingException) {
    throw RuntimeExceptionWithAttachments(errorMessage(), err, Attachment("response.json", json))
  }
}

private const val TRANSIENT_FIELD = "jetTransient"

/**
 * Returns the existing jetTransient object. When it is absent or is not an object, stores a new
 * empty one and returns that instead.
 */
fun ObjectNode.getTransientObject(): ObjectNode? {
  val existing = get(TRANSIENT_FIELD) as? ObjectNode
  if (existing != null) {
    return existing
  }
  jackson.run {
    return createObjectNode().also { node ->
      setTransientObject(node)
    }
  }
}

fun ObjectNode.setTransientObject(value: ObjectNode?) {
  set<JsonNode>(TRANSIENT_FIELD, value)
}
