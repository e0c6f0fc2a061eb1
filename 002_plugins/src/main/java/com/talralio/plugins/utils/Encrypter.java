/*
 * Encrypts and decrypts token text with AES-GCM under one key. encrypt draws a fresh IV for each
 * call and writes it in front of the cipher text, and decrypt reads it back from there, so both
 * methods must use the same IV_LENGTH and TAG_BITS.
 */
package com.talralio.plugins.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the given key; the token text is Base64 of a random IV followed by the cipher text.
 */
public class Encrypter {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public Encrypter(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // A 20-byte text gives 12 IV bytes, plus 20 cipher bytes, plus the 16-byte tag that
            // GCM appends: 48 bytes in all, which Base64 encodes as 64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception e) {
            throw new EncryptionException("Could not encrypt", e);
        }
    }

    public String decrypt(String token) {
        try {
            byte[] data = Base64.getDecoder().decode(token);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal verifies the tag over everything after the 12-byte IV. A wrong key, an
            // altered token, or one shorter than the IV throws, and each of these failures comes
            // out as EncryptionException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new EncryptionException("Could not decrypt", e);
        }
    }
}
