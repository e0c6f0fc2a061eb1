package com.talralio.plugins.utils;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Makes the server secret that tokens are encrypted with.
 */
public class KeyGenerator {
    /**
     * A new random 128-bit AES key, Base64.
     */
    public String generateKey() {
        try {
            javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance("AES");
            generator.init(128);
            return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionException("AES is not available", e);
        }
    }
}
