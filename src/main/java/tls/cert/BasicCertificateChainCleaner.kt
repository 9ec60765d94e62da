package tls.cert

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Builds the path from the leaf to a CA known to [trustedIssuers], using the presented
 * certificates as intermediates. Presented certificates off that path are dropped.
 */
class BasicCertificateChainCleaner(
  private val trustedIssuers: TrustedIssuerLookup,
) : CertificateChainCleaner() {
  override fun cleanChain(chain: List<Certificate>, hostname: String): List<Certificate> {
    if (chain.isEmpty()) throw SSLPeerUnverifiedException("No certificates presented for $hostname")
    val presented = chain.drop(1).map { it as X509Certificate }.toMutableList()
    val result = mutableListOf(chain[0] as X509Certificate)

    // Each step adds one signer; a used certificate leaves the pool, so the loop cannot cycle.
    repeat(MAX_SIGNERS) {
      val current = result.last()
      val trusted = trustedIssuers.findIssuer(current)
      if (trusted != null) {
        if (trusted != current) result.add(trusted)
        return result
      }
      val next = presented.firstOrNull { it.subjectX500Principal == current.issuerX500Principal && signed(current, it) }
        ?: throw unverified(hostname, current)
      presented.remove(next)
      result.add(next)
    }
    throw unverified(hostname, result.last())
  }

  private fun signed(cert: X509Certificate, by: X509Certificate): Boolean =
    try {
      cert.verify(by.publicKey)
      true
    } catch (_: Exception) {
      false
    }

  private fun unverified(hostname: String, last: X509Certificate) =
    SSLPeerUnverifiedException(
      "No trusted CA found for $hostname; chain ends at ${last.subjectX500Principal}",
    )

  private companion object {
    const val MAX_SIGNERS = 9
  }
}
