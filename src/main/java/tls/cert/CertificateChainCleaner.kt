package tls.cert

import platform.Platform
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

/** Cleans up a list of certificates presented for a hostname into a trusted chain. */
abstract class CertificateChainCleaner {
  abstract fun cleanChain(chain: List<Certificate>, hostname: String): List<Certificate>

  companion object {
    // The current Platform decides which cleaner implementation to build for this trust manager.
    fun fromTrustManager(trustManager: X509TrustManager): CertificateChainCleaner =
      Platform.get().buildCertificateChainCleaner(trustManager)
  }
}
