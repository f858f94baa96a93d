/*
 * Builds one shared Jackson mapper for notebook JSON. Its parser caps string length at a limit
 * read from the registry, and it maps fields directly instead of going through getters, setters or
 * creators. Parse failures are rethrown with the offending JSON attached.
 */
package com.intellij.jupyter.core

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonFactoryBuilder
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.StreamReadConstraints
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.util.registry.Registry

/**
 * This top-level value is built once, on first access to this file's class, so the registry limit
 * is read at that moment and later registry changes do not affect it.
 */
val jackson: ObjectMapper = ObjectMapper(makeJsonFactoryWithMaxStringLength()).registerKotlinModule().setVisibility()

private fun makeJsonFactoryWithMaxStringLength(): JsonFactory {
  val maxStringLength = getStringLength()
  // A JSON string longer than this limit makes parsing fail with a JsonProcessingException
  // subclass, which readValueWrappingError then wraps.
  val constraints = StreamReadConstraints.defaults().rebuild().maxStringLength(maxStringLength).build()
  return JsonFactoryBuilder().streamReadConstraints(constraints).build()
}

// Falls back to a fixed limit when the registry value cannot be read.
private fun getStringLength(): Int =
  try {
    Registry.get("jupyter.notebook.json.maxStringLength").asInteger()
  }
  catch (e: Throwable) {
    10000000
  }

/**
 * Fields of any visibility, including private ones, are read and written directly, and accessor
 * and constructor detection is switched off.
 */
private fun ObjectMapper.setVisibility() =
    setVisibility(
        serializationConfig.defaultVisibilityChecker
            .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
            .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
            .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
            .withCreatorVisibility(JsonAutoDetect.Visibility.NONE)
    )

inline fun <reified T> ObjectMapper.readValueWrappingError(json: String, errorMessage: () -> String): T {
  return try {
    readValue(json, T::class.java)
  }
  catch (err: JsonProcessingException) {
    // The whole input is attached as "response.json", and the message lambda is evaluated only
    // when parsing fails.
    throw RuntimeExceptionWithAttachments(errorMessage(), err, Attachment("response.json", json))
  }
}
