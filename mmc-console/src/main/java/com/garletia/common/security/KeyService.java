package com.garletia.common.security;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * KeyService allows the installation of Keys and depdendent certificates.
 */
public interface KeyService {


    /**
     * Installs a key to be used by the application.
     */
    void installKey(KeyPair keyPair);

    /**
     * Installs a key certificate to be used by the application.
     */
    void installCertificate(X509Certificate cert);

    /**
     * Decoded as RSA from the stored PKCS#8 bytes.
     */
    PrivateKey getPrivateKey();
    PublicKey getPublicKey();
    Certificate getCertificate();

    /**
     * Returns the stored certificate bytes without parsing them.
     */
    byte[] getPEMCertificate();
}
