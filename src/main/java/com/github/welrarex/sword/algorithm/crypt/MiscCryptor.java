package com.github.welrarex.sword.algorithm.crypt;

import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Symmetric cipher for small values such as cookies: AES/CBC/PKCS5Padding, the AES-128 key being the
 * first 16 bytes of SHA-256 over the setting system.configs.security.cryptor-key (UTF-8).
 * Cipher text = Base64 (URL-safe or standard, padding optional) of the 16-byte IV followed by the
 * encrypted bytes.
 */
public class MiscCryptor {

    private static final Logger log = LoggerFactory.getLogger(MiscCryptor.class);

    public static final String CONF_CRYPTOR_KEY = "system.configs.security.cryptor-key";

    /**
     * Returns the UTF-8 plain text, or null when the key is not configured or the text does not
     * decrypt.
     */
    public static String decrypt(String cipherText) {
        String secret = CompositeAppConfigProperties.getInstance().getValue(CONF_CRYPTOR_KEY);
        // The key is checked before the input, so a blank key logs a warning even when cipherText
        // is blank.
        if (Strings.isBlank(secret)) {
            log.warn("MiscCryptor decrypt skipped: setting {} is blank", CONF_CRYPTOR_KEY);
            return null;
        }
        if (Strings.isBlank(cipherText)) {
            return null;
        }
        try {
            // Standard characters are mapped to URL-safe ones, so both alphabets decode. Padding
            // is optional, and bad Base64 throws and ends in null.
            byte[] data = Base64.getUrlDecoder().decode(cipherText.trim().replace('+', '-').replace('/', '_'));
            // The first 16 bytes are the IV. With 16 bytes or fewer there is no cipher text left
            // to decrypt.
            if (data.length <= 16) {
                return null;
            }
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is taken from bytes 0 to 15 of the decoded data, and the cipher text starts
            // at byte 16.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            // Bad padding or a wrong key throws in doFinal, which is caught below and returns
            // null.
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("MiscCryptor decrypt failed: {}", e.getMessage());
            return null;
        }
    }

}
