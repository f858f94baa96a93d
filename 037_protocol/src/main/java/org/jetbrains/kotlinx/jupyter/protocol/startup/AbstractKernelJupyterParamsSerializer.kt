/*
 * Converts kernel connection parameters to and from one flat JSON object. serialize builds that
 * object from the optional transport, signature scheme and key, the host, and whatever fields the
 * ports write. deserialize reads the four named strings itself and hands the whole object to the
 * subclass's deserializePorts. Both directions go through the JsonObject serializer, so this
 * serializer works only with the Json format.
 */
package org.jetbrains.kotlinx.jupyter.protocol.startup

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Writes [KernelJupyterParams] as one flat JSON object, the layout of a Jupyter connection file
 * (the address goes under "host"); subclasses say which ports layout they read back.
 */
abstract class AbstractKernelJupyterParamsSerializer : KSerializer<KernelJupyterParams> {
    private val objectSerializer = JsonObject.serializer()

    /**
     * The descriptor is the JsonObject's, since every encode and decode is delegated to that
     * serializer.
     */
    override val descriptor: SerialDescriptor get() = objectSerializer.descriptor

    /** Reads the ports from the connection-file fields [map]. */
    abstract fun deserializePorts(map: JsonObject): KernelPorts

    override fun serialize(encoder: Encoder, value: KernelJupyterParams) {
        val map = buildJsonObject {
            value.transport?.let { put(TRANSPORT, it) }
            put(HOST, value.host)
            value.signatureScheme?.let { put(SIGNATURE_SCHEME, it) }
            value.key?.let { put(KEY, it) }
            // Port fields are added last, at the same level as host and key, in the order the
            // ports' serialize gives them.
            value.ports.serialize().forEach { (name, port) -> put(name, port) }
        }
        encoder.encodeSerializableValue(objectSerializer, map)
    }

    override fun deserialize(decoder: Decoder): KernelJupyterParams {
        val map = decoder.decodeSerializableValue(objectSerializer)
        // A missing field, a non-primitive field or JSON null yields null. A number or boolean is
        // returned as its text, so a key of 5 reads as "5".
        fun string(name: String) = (map[name] as? JsonPrimitive)?.contentOrNull
        // Only host is required, and a missing host throws SerializationException. An absent
        // transport becomes null here, not the constructor's "tcp" default.
        return KernelJupyterParams(
            signatureScheme = string(SIGNATURE_SCHEME),
            key = string(KEY),
            host = string(HOST) ?: throw SerializationException("Kernel params have no $HOST"),
            ports = deserializePorts(map),
            transport = string(TRANSPORT),
        )
    }

    private companion object {
        const val TRANSPORT = "transport"
        const val HOST = "host"
        const val SIGNATURE_SCHEME = "signature_scheme"
        const val KEY = "key"
    }
}
