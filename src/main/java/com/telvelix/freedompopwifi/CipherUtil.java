/*
 * Turns strings into uppercase hex AES ciphertext and back, in one of two modes. The legacy mode
 * derives a 128-bit key by seeding a SHA1PRNG with the key string, and uses the bare "AES"
 * transformation with no IV. The other mode uses the key bytes directly with AES/CBC/NoPadding and
 * an IV, pads the text with spaces, and decrypt strips that padding again. On Android N and later,
 * encrypt and decrypt always force the non-legacy mode. The default key and IV are built lazily
 * into static caches, and the four Cipher objects are created once and reused inside synchronized
 * methods.
 */
package com.telvelix.freedompopwifi;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil
{
    /**
     * Empty means not built yet; getDefaultIv fills it on the first call and returns the cached
     * string after that.
     */
    private static String defaultIvCache = "";

    private static String spareCache = "";

    private static String defaultKeyCache = "";

    /**
     * Shared fragment used by both getDefaultIv and getDefaultKey, so changing it changes both
     * defaults and output encrypted with the old defaults no longer decrypts.
     */
    private static String atSeparator = "@";

    private static String bangSeparator = "!";

    /**
     * Created on first use and then reused; every use re-initialises it inside a synchronized
     * method, so one instance serves all threads in turn.
     */
    private static Cipher encryptCipher = null;

    private static Cipher encryptCbcCipher = null;

    private static Cipher decryptCipher = null;

    private static Cipher decryptCbcCipher = null;

    public static String getDefaultIv(){
        // The pieces add up to 16 characters (2+4+1+5+1+3), the IV length AES/CBC needs, as long
        // as getBytes gives one byte per character.
        if(defaultIvCache.length() == 0){
            defaultIvCache = Integer.toString(20);

            defaultIvCache += "BAND";

            defaultIvCache += atSeparator;

            defaultIvCache += "width";

            defaultIvCache += bangSeparator;

            defaultIvCache += getPadChar() + Integer.toString(12);
        }

        return defaultIvCache;
    }

    public static String getDefaultKey(){
        // Built the same lazy way; its pieces total 16 characters (4+5+1+6), which the CBC path
        // uses directly as a 128-bit AES key.
        if(defaultKeyCache.length() == 0){
            defaultKeyCache = "b" + Integer.toString(4) + "nd";

            defaultKeyCache += "W" + bangSeparator + "dth";

            defaultKeyCache += getPadChar();

            defaultKeyCache += "For" + atSeparator + "ll";
        }

        return defaultKeyCache;
    }

    public static String getPadChar(){ return Character.toString('X'); }

    /**
     * Default key, default IV, non-legacy mode.
     */
    public static String encrypt(String text) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { return encrypt(getDefaultKey(), "", text, false); }

    /**
     * Custom key with legacy mode requested, which only takes effect below Android N.
     */
    public static String encrypt(String key, String text) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { return encrypt(key, "", text, true); }

    public static String encrypt(String key, String text, Boolean legacy) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { return encrypt(key, "", text, legacy); }

    public static String encrypt(String key, String iv, String text, Boolean legacy) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try {
            // Overrides the caller's choice, so on N and later the CBC path runs whichever
            // overload was called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                legacy = false;

            // Empty text is returned as it is, without encryption.
            if (text.length() != 0) {
                if (key.length() == 0)
                    key = getDefaultKey();

                // Legacy uses the derived key and the plain text bytes, and the IV is ignored.
                // Otherwise it uses the raw key bytes, and the text is padded with spaces to a
                // multiple of the key length; e.g. a 16-character key and "hello" (5 bytes) gives
                // 5 bytes plus 11 spaces = 16 bytes, one CBC block.
                text = bytesToHex(encryptBytes(legacy ? deriveKey(key.getBytes()) : key.getBytes(), iv.length() > 0 ? iv.getBytes() : getDefaultIv().getBytes(), legacy ? text.getBytes() : padToBlockSize(text, key.length()).getBytes(), legacy));
            }
        }
        catch(NoSuchProviderException e){
            // Reached when deriveKey cannot find its provider; it retries in non-legacy mode
            // through the three-argument overload. That overload passes an empty IV, so the
            // default IV is used even if a custom one was given.
            text = encrypt(key, text, false);
        }

        return text;
    }

    public static String decrypt(String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    { return decrypt(getDefaultKey(), "", text, false); }

    public static String decrypt(String key, String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    { return decrypt(key, "", text, true); }

    public static String decrypt(String key, String text, Boolean legacy) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    { return decrypt(key, "", text, legacy); }

    public static String decrypt(String key, String iv, String text, Boolean legacy) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                legacy = false;

            if (text.length() != 0) {
                if (key.length() == 0)
                    key = getDefaultKey();

                // Mirrors encrypt: the hex is decoded first, then the same choices of key, IV and
                // mode are made.
                byte[] raw = decryptBytes(legacy ? deriveKey(key.getBytes()) : key.getBytes(), iv.length() > 0 ? iv.getBytes() : getDefaultIv().getBytes(), hexToBytes(text), legacy);
                // The legacy result is decoded with the platform default charset, whereas the CBC
                // result below is decoded as UTF-8.
                text = new String(raw);

                // Undoes the space padding: the text ends at the first zero byte, if there is one,
                // then trailing spaces are removed; e.g. "hello" plus 11 spaces decrypts back to
                // "hello". Spaces that ended the original text are removed as well.
                if (!legacy) {
                    int i = 0;
                    while (i < raw.length && raw[i] != 0)
                        i++;

                    text = new String(raw, 0, i, "UTF-8");
                    while (text.endsWith(" "))
                        text = text.substring(0, text.length() - 1);
                }
            }
        }
        catch(NoSuchProviderException e){
            // Same fallback as in encrypt: non-legacy mode with the default IV.
            text = decrypt(key, text, false);
        }

        return text;
    }

    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // The seed is set before the generator produces any output, so keyGen.init draws from a
        // generator started from the key string. Throws NoSuchProviderException when no provider
        // named "Crypto" exists, and the public methods catch it.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        random.setSeed(seed);
        keyGen.init(128, random);
        return keyGen.generateKey().getEncoded();
    }

    private static synchronized byte[] encryptBytes(byte[] key, byte[] iv, byte[] data, Boolean legacy) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The legacy branch ignores iv; each call re-initialises the cached cipher, so no state
        // carries over between calls.
        if(legacy) {
            if (encryptCipher == null)
                encryptCipher = Cipher.getInstance("AES");

            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, sks);
            return encryptCipher.doFinal(data);
        }
        else{
            if (encryptCbcCipher == null)
                encryptCbcCipher = Cipher.getInstance("AES/CBC/NoPadding");

            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            encryptCbcCipher.init(Cipher.ENCRYPT_MODE, sks, ivSpec);
            return encryptCbcCipher.doFinal(data);
        }
    }

    private static synchronized byte[] decryptBytes(byte[] key, byte[] iv, byte[] data, Boolean legacy) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Same structure as encryptBytes, with the same reuse of cached ciphers and the same init
        // on every call.
        if(legacy) {
            if (decryptCipher == null)
                decryptCipher = Cipher.getInstance("AES");

            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            decryptCipher.init(Cipher.DECRYPT_MODE, sks);
            return decryptCipher.doFinal(data);
        }
        else{
            if (decryptCbcCipher == null)
                decryptCbcCipher = Cipher.getInstance("AES/CBC/NoPadding");

            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            decryptCbcCipher.init(Cipher.DECRYPT_MODE, sks, ivSpec);
            return decryptCbcCipher.doFinal(data);
        }

    }

    /**
     * Reads two characters per byte in base 16, upper or lower case. An odd final character is
     * ignored because of the integer division, and non-hex text throws NumberFormatException. E.g.
     * "0AFF" gives {10, -1}.
     */
    public static byte[] hexToBytes(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int v = Integer.valueOf(s.substring(index, index + 2), 16).intValue();
            b[i] = (byte) v;
        }
        return b;
    }

    /**
     * Null gives an empty string; otherwise each byte becomes two uppercase hex characters, so the
     * output is twice as long as the input.
     */
    public static String bytesToHex(byte data[]) {
        if (data == null) {
            return "";
        } else {
            StringBuffer buf = new StringBuffer(data.length * 2);
            for (int i = 0; i < data.length; i++) {
                appendHexByte(buf, data[i]);
            }
            return buf.toString();
        }
    }

    private static void appendHexByte(StringBuffer buf, byte b) {
        // Masking with 15 drops the sign extension of negative bytes: for -1, b >> 4 is -1 and -1
        // & 15 is 15, so both digits are F.
        buf.append("0123456789ABCDEF".charAt((b >> 4) & 15)).append("0123456789ABCDEF".charAt(b & 15));
    }

    private static String padToBlockSize(String text, int blockSize){
        // Always adds between 1 and blockSize spaces: 16 bytes with blockSize 16 gives padSize 16,
        // a whole extra block. blockSize must not be zero; encrypt replaces an empty key before it
        // gets here.
        int padSize = blockSize - (text.getBytes().length % blockSize);
        for(int i = 0; i < padSize; i++){ text = text + " "; }

        return text;
    }
}
