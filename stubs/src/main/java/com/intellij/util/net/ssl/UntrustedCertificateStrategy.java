// Stand-in for the host's choice of what to do with a server certificate that is not trusted.
package com.intellij.util.net.ssl;

public enum UntrustedCertificateStrategy { ACCEPT, REJECT, ASK_USER }
