/*
 * Unit tests for CertificateChainCleaner built on a small EC hierarchy made with Bouncy Castle: a
 * self-signed root, an intermediate signed with the root's key, a leaf signed with the
 * intermediate's key, and an unrelated self-signed extra. Each test builds a cleaner from a trust
 * manager that trusts one certificate. The tests check that the cleaner returns the path from leaf
 * to root in order, and that it throws SSLPeerUnverifiedException for a forged intermediate or an
 * untrusted root.
 */
package tls.cert

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class CertificateChainCleanerTest {
  /**
   * Declared above the certificates because property initializers run top to bottom; each cert()
   * call takes the next serial.
   */
  private var serial = 1L
  private val rootKeys = keys()
  private val intKeys = keys()
  private val root = cert("Root", rootKeys, "Root", rootKeys)
  private val intermediate = cert("Int", intKeys, "Root", rootKeys)
  private val leaf = cert("Leaf", keys(), "Int", intKeys)
  private val extraKeys = keys()
  private val extra = cert("Extra", extraKeys, "Extra", extraKeys)

  @Test fun keepsOnlyPathFromLeafToTrustedRoot() {
    val cleaner = CertificateChainCleaner.fromTrustManager(trustManager(root))
    // The input is shuffled and contains an unrelated extra; the result runs leaf, intermediate,
    // root, with the extra left out.
    val cleaned = cleaner.cleanChain(listOf(leaf, extra, root, intermediate), "example.com")
    assertEquals(listOf(leaf, intermediate, root), cleaned)
  }

  @Test fun refusesIntermediateWithRightNameButWrongKey() {
    // Same subject name, new key: the leaf's signature cannot verify against it, so a matching
    // name alone is not enough.
    val fake = cert("Int", keys(), "Root", rootKeys)
    val cleaner = CertificateChainCleaner.fromTrustManager(trustManager(root))
    assertThrows(SSLPeerUnverifiedException::class.java) {
      cleaner.cleanChain(listOf(leaf, fake, root), "example.com")
    }
  }

  @Test fun refusesChainWithUntrustedRoot() {
    // Only extra is trusted, so the root the chain leads to is not.
    val cleaner = CertificateChainCleaner.fromTrustManager(trustManager(extra))
    val e = assertThrows(SSLPeerUnverifiedException::class.java) {
      cleaner.cleanChain(listOf(leaf, intermediate, root), "example.com")
    }
    // The failure message names the host.
    assertTrue(e.message!!.contains("example.com"))
  }

  private fun keys(): KeyPair = KeyPairGenerator.getInstance("EC").genKeyPair()

  /**
   * Subject and issuer are bare CNs. The certificate is valid from a minute before now to an hour
   * after, and it is signed with the issuer's private key.
   */
  private fun cert(cn: String, keys: KeyPair, issuer: String, issuerKeys: KeyPair): X509Certificate {
    val now = System.currentTimeMillis()
    val builder = JcaX509v3CertificateBuilder(
      X500Name("CN=$issuer"), BigInteger.valueOf(serial++), Date(now - 60_000), Date(now + 3_600_000),
      X500Name("CN=$cn"), keys.public,
    )
    val signer = JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.private)
    return JcaX509CertificateConverter().getCertificate(builder.build(signer))
  }

  private fun trustManager(ca: X509Certificate): X509TrustManager {
    // Loading with nulls gives an empty key store, ready for the single CA entry.
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
    keyStore.setCertificateEntry("ca", ca)
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(keyStore)
    // The default factory, initialised with a key store, gives exactly one trust manager, an X509
    // one.
    return factory.trustManagers.single() as X509TrustManager
  }
}
