// Stand-in for the host's credentials: a user name and a password.
package com.intellij.credentialStore

class Credentials(val userName: String?, val password: OneTimeString?) {
  constructor(userName: String?, password: String?) : this(userName, password?.let { OneTimeString(it) })
}
