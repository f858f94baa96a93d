// Stand-in for the host's flow handed over remote calls; in one process it is the flow itself.
package fleet.rpc.core

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class RpcFlow<T>(private val flow: Flow<T>) : Flow<T> by flow {
  fun toFlow(): Flow<T> = flow

  companion object {
    fun <T> serializer(elementSerializer: KSerializer<T>): KSerializer<RpcFlow<T>> = object : KSerializer<RpcFlow<T>> {
      override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fleet.rpc.core.RpcFlow<${elementSerializer.descriptor.serialName}>", PrimitiveKind.STRING)
      override fun serialize(encoder: Encoder, value: RpcFlow<T>) = throw UnsupportedOperationException("stand-in host: flows are not sent between processes")
      override fun deserialize(decoder: Decoder): RpcFlow<T> = throw UnsupportedOperationException("stand-in host: flows are not sent between processes")
    }
  }
}
