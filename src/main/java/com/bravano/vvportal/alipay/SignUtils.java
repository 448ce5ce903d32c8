package com.bravano.vvportal.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA signature (SHA1withRSA, Base64) of an Alipay order with the merchant's private key, which
 * the order from the server carries as PKCS#8 in Base64.
 */
public class SignUtils {

    public static String sign(String content, String privateKey) throws Exception {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);

        Signature signature = Signature.getInstance("SHA1WithRSA");
        signature.initSign(key);
        signature.update(content.getBytes("UTF-8"));

        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
