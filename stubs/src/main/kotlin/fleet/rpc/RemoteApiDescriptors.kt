// Stand-in for the host's compiler intrinsic that gives the descriptor of a remote interface: the
// generated object named after the interface with the suffix "RemoteApiDescriptorImpl".
package fleet.rpc

inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> = remoteApiDescriptor(T::class.java)

@Suppress("UNCHECKED_CAST")
fun <T : RemoteApi<*>> remoteApiDescriptor(api: Class<T>): RemoteApiDescriptor<T> =
  Class.forName(api.name + "RemoteApiDescriptorImpl", true, api.classLoader).getField("INSTANCE").get(null) as RemoteApiDescriptor<T>
