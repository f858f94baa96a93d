// Stand-in for the host's marker of an interface served over its remote-procedure-call layer.
package fleet.rpc

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Rpc
