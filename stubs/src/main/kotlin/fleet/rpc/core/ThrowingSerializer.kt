// Stand-in for the host's serializer put where a remote signature has a type that cannot be serialized: it fails when used.
package fleet.rpc.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class ThrowingSerializer<T>(private val message: String) : KSerializer<T> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fleet.rpc.core.ThrowingSerializer", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: T) = throw IllegalStateException(message)
  override fun deserialize(decoder: Decoder): T = throw IllegalStateException(message)
}
