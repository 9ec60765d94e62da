/*
 * Groups trusted CA certificates by subject name, then answers issuer lookups by matching a
 * certificate's issuer name and checking its signature against each candidate's public key.
 */
package tls.cert

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/** Indexes trusted CA certificates by subject to look up the issuer of a certificate. */
class IssuerIndex(vararg caCerts: X509Certificate) : TrustedIssuerLookup {
  internal val certsByIssuer: Map<X500Principal, Set<X509Certificate>>

  init {
    val certsByIssuer = mutableMapOf<X500Principal, MutableSet<X509Certificate>>()
    for (cert in caCerts) {
      // Several CAs can share one subject name, so each subject maps to a set.
      certsByIssuer.getOrPut(cert.subjectX500Principal) { mutableSetOf() }.add(cert)
    }
    this.certsByIssuer = certsByIssuer
  }

  override fun findIssuer(cert: X509Certificate): X509Certificate? {
    val issuer = cert.issuerX500Principal
    val certs = certsByIssuer[issuer] ?: return null
    // The first candidate whose key verifies the signature is returned; any verification exception
    // just skips that candidate, and null comes back when none verify.
    return certs.firstOrNull { caCert ->
      try {
        cert.verify(caCert.publicKey)
        true
      } catch (_: Exception) {
        false
      }
    }
  }

  /**
   * The whole subject map is compared, so indexes built from the same CA certificates in any order
   * are equal.
   */
  override fun equals(other: Any?): Boolean = other === this || (other is IssuerIndex && other.certsByIssuer == certsByIssuer)

  override fun hashCode(): Int = certsByIssuer.hashCode()
}
