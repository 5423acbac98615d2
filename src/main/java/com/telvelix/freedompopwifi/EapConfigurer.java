package com.telvelix.freedompopwifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

/**
 * Fills the security part of a configuration for a WPA enterprise (802.1X) network. The method and
 * phase 2 are given by name ("PEAP", "TLS", "TTLS" ...; "MSCHAPV2", "GTC" ...), an empty method
 * meaning PEAP; a password packed by CredentialCodec brings its own method, phase 2, identity, realm
 * and password. ca and clientCert are PEM certificates and privateKey a PEM PKCS#8 key; empty ones
 * are left out.
 */
public class EapConfigurer
{
    private static final String[] METHODS = { "PEAP", "TLS", "TTLS", "PWD", "SIM", "AKA", "AKA'" };
    private static final String[] PHASE2 = { "NONE", "PAP", "MSCHAP", "MSCHAPV2", "GTC" };

    final AppContext appContext;

    public EapConfigurer(AppContext appContext)
    {
        this.appContext = appContext;
    }

    public void configure(WifiConfiguration wc, String bssid, String ssid, String password, String eapMethod, String phase2, String ca, String clientCert, String privateKey, long[] packedAppId)
    {
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        try
        {
            WifiEnterpriseConfig ec = new WifiEnterpriseConfig();
            if (appContext.getConfig().credentialCodec().isEncoded(password))
            {
                String[] fields = appContext.getConfig().credentialCodec().decode(password);
                eapMethod = fields[0];
                phase2 = fields[1];
                ec.setIdentity(fields[2]);
                ec.setRealm(fields[3]);
                password = fields[4];
            }
            ec.setEapMethod(Math.max(0, Arrays.asList(METHODS).indexOf(eapMethod.toUpperCase())));
            ec.setPhase2Method(Math.max(0, Arrays.asList(PHASE2).indexOf(phase2.toUpperCase())));
            ec.setPassword(password);

            if (ca.length() > 0)
            {
                ec.setCaCertificate(toCertificate(ca));
            }

            if (clientCert.length() > 0 && privateKey.length() > 0)
            {
                X509Certificate cert = toCertificate(clientCert);
                PrivateKey key = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(fromPem(privateKey)));
                ec.setClientKeyEntry(key, cert);
            }

            wc.enterpriseConfig = ec;
        }
        catch (Exception ex)
        {
            Log.error(ex);
        }
    }

    private X509Certificate toCertificate(String pem) throws Exception
    {
        return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(fromPem(pem)));
    }

    private byte[] fromPem(String pem)
    {
        return Base64.decode(pem.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
    }
}
