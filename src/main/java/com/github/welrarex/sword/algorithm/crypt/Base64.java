/*
 * Thin static wrappers over java.util.Base64's basic encoder and decoder; decoding throws
 * IllegalArgumentException on characters outside the standard alphabet.
 */
package com.github.welrarex.sword.algorithm.crypt;

import java.nio.charset.StandardCharsets;

/**
 * 标准 Base64 编解码（RFC 4648，带填充）
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decodeToBytes(String text) {
        return java.util.Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8));
    }

    private Base64() {
    }

}
