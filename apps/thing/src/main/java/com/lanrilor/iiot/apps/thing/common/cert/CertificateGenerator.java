/*
 * Creates self-signed elliptic-curve CA certificates and CA-signed leaf certificates with Bouncy
 * Castle, and checks chains with the JDK PKIX validator. The static block registers the BC
 * provider, which the "BC" lookups depend on. The issueClientCertificate overloads turn a day
 * count into a start and end date, then pass them to issueClientCertificateWithTime, which signs
 * with the CA key. The CA key pair passed in must match caCert, because the issuer name comes from
 * caCert but the signature comes from caKeyPair.
 */
package com.lanrilor.iiot.apps.thing.common.cert;

import com.lanrilor.iiot.apps.thing.common.DateUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertificateGenerator {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void mainTest(String[] args) throws Exception {
       // The "BC" provider name resolves only because the static block has already registered it.
       KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "BC");
       keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());

       KeyPair caKeyPair = keyPairGenerator.generateKeyPair();
       keyPairGenerator.generateKeyPair();

       // Create CA certificate
       X509Certificate caCert = createCACertificate(caKeyPair, "CN=My CA");
       System.out.println("CA Certificate: " + caCert.getSubjectDN().getName());
    }

    // Create a CA certificate
    public static X509Certificate createCACertificate(KeyPair keyPair, String subjectDN) throws Exception {
        Date startDate = new Date(System.currentTimeMillis());
        // The 100L forces long arithmetic: 100*365*86,400,000 = 3,153,600,000,000 ms, about 100
        // years with leap days ignored, which would overflow an int.
        Date endDate = new Date(System.currentTimeMillis() + 100L * 365 * 24 * 60 * 60 * 1000);
        // Using the same name as issuer and subject makes the certificate self-signed, and the
        // serial comes from the clock.
        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
            new X500Name(subjectDN), BigInteger.valueOf(System.currentTimeMillis()), startDate, endDate,
            new X500Name(subjectDN), keyPair.getPublic());

        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate());
        // Marks the certificate as a CA with no path-length limit, and flags the extension as
        // critical.
        certBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        X509CertificateHolder certHolder = certBuilder.build(signer);

        return new JcaX509CertificateConverter().getCertificate(certHolder);
    }

    // Issue a client certificate
    public static X509Certificate issueClientCertificate(KeyPair clientKeyPair,KeyPair caKeyPair, X509Certificate caCert, String subjectDN) throws Exception {
        // 10 years
        int certRemainDays = DateUtil.getTenYearDays(10);
        // Uses the helper's default day count as the validity length.
        return issueClientCertificate(clientKeyPair, caKeyPair, caCert, subjectDN, certRemainDays);
    }

    /**
     * 签名证书
     * @param clientKeyPair
     * @param caKeyPair
     * @param caCert
     * @param subjectDN
     * @param certRemainDays 天数
     * @return
     * @throws Exception
     */
    public static X509Certificate issueClientCertificate(KeyPair clientKeyPair, KeyPair caKeyPair, X509Certificate caCert, String subjectDN, Integer certRemainDays) throws Exception {
        // A null day count falls back to the same default as the four-argument overload.
        if(certRemainDays==null){
            // 10 years
            certRemainDays = DateUtil.getTenYearDays(10);
        }
        Date startDate = new Date(System.currentTimeMillis());
        // 24L keeps the product in long arithmetic: 30 days gives 2,592,000,000 ms, which is past
        // the int range. A zero or negative count yields an end date at or before the start, and
        // nothing rejects it.
        Date endDate = new Date(System.currentTimeMillis() + certRemainDays * 24L * 60 * 60 * 1000);
        return issueClientCertificateWithTime( clientKeyPair, caKeyPair, caCert, subjectDN,startDate, endDate);
    }

    /**
     * Uses the caller's dates as given, with a random 64-bit positive serial.
     */
    public static X509Certificate issueClientCertificateWithTime(KeyPair clientKeyPair, KeyPair caKeyPair, X509Certificate caCert, String subjectDN,Date startDate, Date endDate) throws Exception {

        // The issuer name is taken from the CA certificate's encoded subject, so it matches
        // exactly for chain building.
        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
            X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), new BigInteger(64, new SecureRandom()), startDate , endDate,
            new X500Name(subjectDN), clientKeyPair.getPublic());

        // ECDSA signing requires the CA private key to be an EC key.
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(caKeyPair.getPrivate());
        // No extensions are added, so issued certificates carry no basic constraints.
        X509CertificateHolder certHolder = certBuilder.build(signer);

        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
    }

    /**
     * Returns the first certificate whose subject name equals its issuer name, or null for an
     * empty array. Only names are compared, and signatures are not checked.
     */
    public X509Certificate isRootCACertificate(X509Certificate[] certs){
        for (X509Certificate cert : certs) {
            // Check for root CA certificate based on Subject DN == Issuer DN
            if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
                return cert;
            }
        }

        return null;
    }

    public boolean validateCertificateChain(List<X509Certificate> certs, Set<TrustAnchor> trustAnchors) {
        try {
            // An empty anchor set throws InvalidAlgorithmParameterException, so the method returns
            // false.
            PKIXParameters params = new PKIXParameters(trustAnchors);
            // Turns off CRL and OCSP checks, so validation makes no revocation lookups.
            params.setRevocationEnabled(false);
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            // The path keeps the list order, and PKIX expects the target certificate first.
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(certs);
            validator.validate(certPath, params);
            return true;
        } catch (CertPathValidatorException | InvalidAlgorithmParameterException | CertificateException e) {
            // Any chain, parameter or parsing failure is reported as false rather than thrown.
            return false;
        } catch (NoSuchAlgorithmException e) {
            // A missing PKIX algorithm is an environment problem, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
