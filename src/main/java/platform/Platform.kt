package platform

import tls.cert.BasicCertificateChainCleaner
import tls.cert.CertificateChainCleaner
import tls.cert.IssuerIndex
import javax.net.ssl.X509TrustManager

/** Access to platform-specific features. */
open class Platform {
  /** Builds a cleaner that trusts the CAs accepted by [trustManager]. */
  open fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner =
    BasicCertificateChainCleaner(IssuerIndex(*trustManager.acceptedIssuers))

  companion object {
    private val platform = Platform()

    /** Returns the current platform. */
    fun get(): Platform = platform
  }
}
