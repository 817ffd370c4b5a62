/*
 * Creates the console's key material: a 2048-bit RSA key pair, a self-signed CA certificate for
 * its public key, and the PEM bytes of that certificate. generateKeyPair comes first, and its
 * result is passed to generateCACert, whose certificate then goes to getCertificateAsBytes.
 * Certificate building failures surface as GeneralSecurityException and PEM encoding failures as
 * IllegalStateException.
 */
package com.garletia.common.security;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The console's key material: an RSA key pair and the self-signed CA certificate that the console
 * presents to the agents when pairing and calling them.
 */
public final class KeyPairUtils {

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String SUBJECT = "CN=Mule Management Console, O=MMC";
    /**
     * 20 × 365 = 7300 days. Leap days are not counted, so the end date falls a few days before the
     * same calendar date 20 years on.
     */
    private static final long VALIDITY_DAYS = 20 * 365;

    private KeyPairUtils() {
    }

    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(KEY_SIZE, new SecureRandom());
        return generator.generateKeyPair();
    }

    /**
     * @return a self-signed CA certificate of the key pair's public key, valid from now for 20 years
     */
    public static X509Certificate generateCACert(KeyPair keyPair) throws GeneralSecurityException {
        // The same name is used as both issuer and subject below, which is what makes the
        // certificate self-signed.
        X500Name subject = new X500Name(SUBJECT);
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(VALIDITY_DAYS));
        // Non-negative random serial of up to 64 bits, drawn afresh for each certificate.
        BigInteger serial = new BigInteger(64, new SecureRandom());
        try {
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter,
                    subject, keyPair.getPublic());
            // Critical basic constraints with CA set, so the certificate may sign others. The key
            // usage below allows certificate and CRL signing as well as digital signatures and key
            // encipherment.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign
                    | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            // Signs with the pair's private key using SHA256withRSA and converts the Bouncy Castle
            // certificate holder into a JCA X509Certificate.
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate())));
        } catch (OperatorCreationException e) {
            // Both checked Bouncy Castle failures are wrapped, so callers handle a single
            // exception type.
            throw new GeneralSecurityException(e);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * @return the certificate in PEM form (what the console sends to an agent when pairing)
     */
    public static byte[] getCertificateAsBytes(X509Certificate certificate) {
        StringWriter pem = new StringWriter();
        // The writer is closed before the StringWriter is read, which flushes its buffered output;
        // reading inside the block could return incomplete text.
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(certificate);
        } catch (IOException e) {
            throw new IllegalStateException("Could not encode certificate", e);
        }
        // PEM is Base64 text with ASCII header lines, so US-ASCII encodes every character.
        return pem.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}
