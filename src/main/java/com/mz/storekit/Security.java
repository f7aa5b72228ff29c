/*
 * Verifies a purchase in three steps: it decodes the Base64 public key into an RSA key, hashes the
 * data's bytes, and checks the Base64 signature against them. Missing input and every exception
 * are logged through StoreKit and reported as false.
 */
package com.mz.storekit;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's data against its signature with the app's public key (X.509, RSA, SHA1withRSA).
 */
public class Security {

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            StoreKit.LogError("Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the default charset, which is UTF-8 on Android, so these bytes must
            // match the ones the signer hashed.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            StoreKit.LogError("Purchase verification failed: " + e);
            return false;
        }
    }
}
