/*
 * Keeps one RSA key pair and one X.509 certificate as binary properties under a fixed JCR node
 * path, creating nodes on demand. initializeKeyPair is the bootstrap: inside one transaction it
 * generates a key pair and a CA certificate from it, stores both and saves, unless a certificate
 * is already stored. The install methods refuse to overwrite existing data, and the getters read
 * raw bytes back through getData and decode them. setJcrTemplate must be called before any other
 * method.
 */
package com.garletia.common.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

public class KeyServiceImpl implements KeyService {

    protected static final String PRIVATE_KEY = "privateKey";
    protected static final String PUBLIC_KEY = "publicKey";
    private static final String CERTIFICATE_DATA = "data";

    private JcrTemplate jcrTemplate;

    public void initializeKeyPair() throws Exception {
        JcrUtil.doInTransaction(jcrTemplate.getSessionFactory(), new JcrCallback() {

            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                try {
                    Node encryptionService = JcrUtil.getOrCreate(session.getRootNode(), "enncryptionService");
                    Node certNode = JcrUtil.getOrCreate(encryptionService, "certificate");

                    // Only the certificate is checked: a stored key pair without a certificate
                    // makes installKey below throw.
                    if (certNode.hasProperty(CERTIFICATE_DATA)) return null;

                    KeyPair keypair = KeyPairUtils.generateKeyPair();
                    installKey(keypair);

                    X509Certificate cert = KeyPairUtils.generateCACert(keypair);
                    installCertificate(cert);

                    session.save();

                    return null;

                } catch (Exception e) {
                    // Checked exceptions from key or certificate generation are wrapped because
                    // the callback may only throw IOException or RepositoryException.
                    throw new RuntimeException(e);
                }
            }
        });

    }

    public void installKey(final KeyPair keyPair) {
        jcrTemplate.execute(new JcrCallback() {

            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {

                Node encryptionService = JcrUtil.getOrCreate(session.getRootNode(), "enncryptionService");
                Node keyPairNode = JcrUtil.getOrCreate(encryptionService, "keyPair");

                // Presence of the private key marks the pair as installed; a second install throws
                // instead of replacing it.
                if (keyPairNode.hasProperty(PRIVATE_KEY)) {
                    throw new RuntimeException("Key Pair already exists!");
                }

                // The getEncoded bytes are stored as they are; getPrivateKey and getPublicKey
                // decode them as PKCS#8 and X.509 specs with an RSA KeyFactory, so only RSA keys
                // read back.
                keyPairNode.setProperty(PRIVATE_KEY, new ByteArrayInputStream(keyPair.getPrivate().getEncoded()));
                keyPairNode.setProperty(PUBLIC_KEY, new ByteArrayInputStream(keyPair.getPublic().getEncoded()));

                return null;
            }
        });

    }

    /**
     * Returns the certificate bytes exactly as installCertificate stored them, with no decoding.
     */
    public byte[] getPEMCertificate() {
        return getData("certificate", CERTIFICATE_DATA);
    }

    public Certificate getCertificate() {
        byte[] data = getData("certificate", CERTIFICATE_DATA);
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // CertificateFactory for X.509 accepts DER or PEM input, so the stored bytes must be
            // in one of those forms.
            return certificateFactory.generateCertificate(new ByteArrayInputStream(data));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public void installCertificate(final X509Certificate cert) {
        jcrTemplate.execute(new JcrCallback() {

            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {

                Node encryptionService = JcrUtil.getOrCreate(session.getRootNode(), "enncryptionService");
                Node certNode = JcrUtil.getOrCreate(encryptionService, "certificate");

                // Like installKey, an existing certificate is never overwritten; the call throws
                // instead.
                if (certNode.hasProperty(CERTIFICATE_DATA)) {
                    throw new RuntimeException("Key Pair already exists!");
                }

                certNode.setProperty(CERTIFICATE_DATA, new ByteArrayInputStream(KeyPairUtils.getCertificateAsBytes(cert)));

                return null;
            }
        });

    }

    public PublicKey getPublicKey() {
        byte[] data = getData("keyPair", PUBLIC_KEY);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(data));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public PrivateKey getPrivateKey() {
        byte[] data = getData("keyPair", PRIVATE_KEY);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(data));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the named child of the encryption service node and copies the named binary property
     * into a byte array. Because getOrCreate is used, a missing node is created rather than
     * reported, while a missing property makes getProperty fail with a repository exception.
     */
    private byte[] getData(final String node, final String attribute) {
        return (byte[]) jcrTemplate.execute(new JcrCallback() {

            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {

                Node encryptionService = JcrUtil.getOrCreate(session.getRootNode(), "enncryptionService");
                Node keyPairNode = JcrUtil.getOrCreate(encryptionService, node);

                InputStream stream = keyPairNode.getProperty(attribute).getStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IOUtils.copy(stream, out);
                return out.toByteArray();
            }
        });

    }

    public void setJcrTemplate(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }
}
