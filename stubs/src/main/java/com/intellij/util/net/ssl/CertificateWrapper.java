// Stand-in for the host's certificate wrapper: the fields of an X.509 certificate's subject by their short names.
package com.intellij.util.net.ssl;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

public class CertificateWrapper {
  public enum CommonField {
    COMMON_NAME("CN"), ORGANIZATION("O"), ORGANIZATION_UNIT("OU"), LOCATION("L"), COUNTRY("C"), STATE("ST");

    private final String shortName;

    CommonField(String shortName) { this.shortName = shortName; }

    public String getShortName() { return shortName; }
  }

  private final X509Certificate certificate;

  public CertificateWrapper(X509Certificate certificate) { this.certificate = certificate; }

  public X509Certificate getCertificate() { return certificate; }

  public Map<String, String> getSubjectFields() {
    Map<String, String> fields = new LinkedHashMap<>();
    try {
      for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
        fields.put(rdn.getType(), String.valueOf(rdn.getValue()));
      }
    }
    catch (InvalidNameException ignored) {
    }
    return fields;
  }
}
