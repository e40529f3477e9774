// Stub server: TLS. Makes one certificate for loopback (localhost, 127.0.0.1) per JVM and has the
// JVM trust it through a PKCS12 trust store named by the javax.net.ssl.trustStore* system
// properties, so the app's https and wss paths run as written against the replacement. The
// certificate is kept in a system property, so every class loader (Robolectric's sandboxes) serves
// the one that the JVM's trust store already holds.
package com.landavo.stubs.server

import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLSocketFactory
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

internal object Tls {
    private const val KEPT = "landavo.stubs.tls"
    private const val PASSWORD = "landavo"

    private val held: HeldCertificate by lazy {
        System.getProperty(KEPT)?.let { HeldCertificate.decode(it) } ?: HeldCertificate.Builder()
            .commonName("localhost").addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
            .build().also { cert ->
                val store = File.createTempFile("landavo-stubs", ".p12").apply { deleteOnExit() }
                KeyStore.getInstance("PKCS12").apply {
                    load(null, null)
                    setCertificateEntry("landavo-stubs", cert.certificate)
                    store.outputStream().use { store(it, PASSWORD.toCharArray()) }
                }
                System.setProperty("javax.net.ssl.trustStore", store.path)
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty(KEPT, cert.certificatePem() + cert.privateKeyPkcs8Pem())
            }
    }

    /** Makes (or takes) the certificate and sets the trust store; call before the app's first https client. */
    fun trust() { held }

    /** The server's socket factory; its TLS is built at the first connection, after Robolectric has put Conscrypt first. */
    fun serverSockets(): SSLSocketFactory = object : SSLSocketFactory() {
        val real by lazy { HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory() }
        override fun getDefaultCipherSuites(): Array<String> = real.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = real.supportedCipherSuites
        override fun createSocket(s: Socket, host: String?, port: Int, autoClose: Boolean): Socket = real.createSocket(s, host, port, autoClose)
        override fun createSocket(host: String, port: Int): Socket = real.createSocket(host, port)
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = real.createSocket(host, port, local, localPort)
        override fun createSocket(host: InetAddress, port: Int): Socket = real.createSocket(host, port)
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = real.createSocket(host, port, local, localPort)
    }
}
