/*
 * Builds AES ciphers in CBC mode with PKCS5 padding from a text password. paddingkey turns the
 * password into a 16-byte key. Every cipher uses the same IV, taken from a fixed string encoded as
 * UTF-8, so a cipher built for encryption and one built for decryption with the same password
 * match.
 */
package com.pingan.iobs.sdk.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 公共处理方法
 */
public class CommonUtil {

    private static final String charset = "UTF-8";
    private static final String IV_STRING = "iobs-VectorQ-aEs";

    /**
     * aes加密
     */
    public static Cipher AESCipher(String passWord, int cipherMode) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOBSException {
        SecretKeySpec key = new SecretKeySpec(paddingkey(passWord), "AES");
        byte[] initParam = IV_STRING.getBytes(charset);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initParam);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(cipherMode, key, ivParameterSpec);
        return cipher;

    }

    /**
     * 密钥填充处理
     */
    private static byte[] paddingkey(String key) throws IOBSException {
        byte[] keybytes = new byte[16];
        // getBytes uses the platform default charset, unlike the UTF-8 IV. A non-ASCII password
        // can therefore give different key bytes on different platforms, and the 16 limit counts
        // bytes, not characters.
        byte[] keytobytes = key.getBytes();
        if (keytobytes.length > 16) {
            throw new IOBSException("The Key maximum length: 16");
        }
        // Shorter passwords leave the remaining bytes zero; abc fills 3 bytes followed by 13
        // zeros. The key is therefore always 16 bytes, which selects AES-128.
        for (int i = 0; i < keytobytes.length; i++) {
            keybytes[i] = keytobytes[i];
        }
        return keybytes;
    }

}
