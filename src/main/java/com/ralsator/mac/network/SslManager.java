/*
 * Builds a TLS context once per process and caches it, backed by a PKCS12 keystore in a folder
 * under the user's home directory. getSslContext is the entry point. On its first successful call
 * it gets a keystore from loadOrCreateKeyStore, turns the key entry into key managers and keeps
 * the context in a static field for later calls. loadOrCreateKeyStore reuses the saved file if it
 * loads and holds the alias. Otherwise it makes a new RSA key pair and a self-signed certificate,
 * writes them to disk and returns the new store.
 */
package com.ralsator.mac.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Generates a self-signed X.509 certificate using BouncyCastle's X509v3 builder.
 * Key pair + cert are persisted to a PKCS12 keystore in the user's home
 * directory and reused on later runs. All subsequent calls return the
 * in-memory SSLContext.
 */
public class SslManager {
    private static final String ALIAS = "ralsator_desktop";
    private static final char[] KEYSTORE_PASSWORD = "ralsator_secret".toCharArray();
    private static final String KEYSTORE_DIR = System.getProperty("user.home") + "/.ralsator";
    private static final String KEYSTORE_FILE = KEYSTORE_DIR + "/keystore.p12";

    /**
     * Only read and written inside synchronized getSslContext. It is set only after init succeeds,
     * so after a failure it stays null and the next call tries again.
     */
    private static SSLContext cachedSslContext;

    public static synchronized SSLContext getSslContext() {
        if (cachedSslContext != null) return cachedSslContext;
        try {
            KeyStore ks = loadOrCreateKeyStore();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // A null trust-manager array makes the context use the platform's default trust store.
            ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
            cachedSslContext = ctx;
            return ctx;
        } catch (Exception e) {
            System.err.println("[SslManager] Failed to initialize SSLContext: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Could not initialize TLS SSLContext", e);
        }
    }

    private static KeyStore loadOrCreateKeyStore() throws Exception {
        File dir = new File(KEYSTORE_DIR);
        if (!dir.exists()) dir.mkdirs();
        File keyStoreFile = new File(KEYSTORE_FILE);

        KeyStore ks = KeyStore.getInstance("PKCS12");

        if (keyStoreFile.exists()) {
            try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
                ks.load(fis, KEYSTORE_PASSWORD);
                // If the file loads but lacks the alias, or loading throws, control falls through
                // and a new store replaces the file.
                if (ks.containsAlias(ALIAS)) return ks;
            } catch (Exception e) {
                System.err.println("[SslManager] Failed to load existing keystore, generating new one: " + e.getMessage());
            }
        }

        // Loading from a null stream starts an empty store, which setKeyEntry needs, also after a
        // failed load.
        ks.load(null, null);

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048, new SecureRandom());
        KeyPair keyPair = keyGen.generateKeyPair();

        X500Name issuer = new X500Name("CN=RalsaTor Desktop, OU=Desktop, O=RalsaTor");
        BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
        // Starting one day back (86,400,000 ms) lets a peer whose clock runs up to a day slow
        // still accept the certificate.
        Date notBefore = new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24);
        // The 1000L keeps this in long arithmetic: 315,360,000,000 ms, ten 365-day years.
        Date notAfter  = new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365 * 10);

        // The same name is given as issuer and subject, and the certificate is signed with its own
        // key, which makes it self-signed.
        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                issuer, serial, notBefore, notAfter, issuer, keyPair.getPublic());

        ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(keyPair.getPrivate());
        X509CertificateHolder certHolder = certBuilder.build(signer);
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certHolder);

        ks.setKeyEntry(ALIAS, keyPair.getPrivate(), KEYSTORE_PASSWORD, new Certificate[]{cert});

        // A write failure here reaches getSslContext, which wraps it in a RuntimeException.
        try (FileOutputStream fos = new FileOutputStream(keyStoreFile)) {
            ks.store(fos, KEYSTORE_PASSWORD);
        }

        return ks;
    }
}
