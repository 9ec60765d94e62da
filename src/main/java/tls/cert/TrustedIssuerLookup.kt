package tls.cert

import java.security.cert.X509Certificate

/** Finds the trusted CA certificate that issued a certificate. */
interface TrustedIssuerLookup {
  /** Returns the trusted CA that signed [cert], or null if there is none. */
  fun findIssuer(cert: X509Certificate): X509Certificate?
}
