/*
 * Makes a fresh random AES-128 key and IV for each instance and encrypts both under an RSA public
 * key. The two Base64 results are exposed as encryptedKey and encryptedIv for the holder of the
 * private key. Data is then encrypted and decrypted with that key and IV. The same public key also
 * checks MD5withRSA signatures.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES encryption using CBC mode and PKCS5Padding. It applies an additional encryption
 * using RSA-ECB-PKCS1 to encrypt key and IV.
 */
public class RsaAesCipher {
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Matches the PEM header, footer, spaces, CR and LF, so removing every match leaves only the
     * Base64 body of the key.
     */
    private static final String PUBLIC_KEY_PATTERN =
            "(-----BEGIN PUBLIC KEY-----)|[\n\r ]|(-----END PUBLIC KEY-----)";
    /**
     * Both encrypt and decrypt use this charset so that text round-trips unchanged.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final PublicKey publicKey;
    private final IvParameterSpec iv;
    private final SecretKey aesKey;
    /**
     * Base64 of the RSA-encrypted AES key. Flag 0 is Base64.DEFAULT, which inserts line breaks.
     */
    final String encryptedKey;
    final String encryptedIv;

    RsaAesCipher(String _rsaPublicKey) throws NoSuchAlgorithmException, IllegalBlockSizeException,
            InvalidKeyException, BadPaddingException, NoSuchPaddingException,
            InvalidKeySpecException {

        // The key must be an X.509 SubjectPublicKeyInfo, with or without PEM armor. Bad Base64
        // makes Base64.decode throw IllegalArgumentException, and a malformed key makes
        // generatePublic throw InvalidKeySpecException.
        byte[] publicKeyData = Base64.decode(_rsaPublicKey.replaceAll(PUBLIC_KEY_PATTERN, ""), 0);
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(publicKeyData));

        KeyGenerator aesKeyGen = KeyGenerator.getInstance("AES");
        aesKeyGen.init(128);
        this.aesKey = aesKeyGen.generateKey();
        // The IV length follows the encoded key length, 16 bytes for a 128-bit key, which equals
        // the AES block size that CBC requires.
        byte[] iv = new byte[this.aesKey.getEncoded().length];
        new SecureRandom().nextBytes(iv);
        this.iv = new IvParameterSpec(iv);

        // Key and IV are encrypted as separate RSA blocks. Both are 16 bytes, well within the
        // PKCS#1 v1.5 limit for any usual key size.
        Cipher keyCipher = Cipher.getInstance(RSA_TRANSFORMATION);
        keyCipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
        this.encryptedKey = Base64.encodeToString(keyCipher.doFinal(this.aesKey.getEncoded()), 0);

        Cipher ivCipher = Cipher.getInstance(RSA_TRANSFORMATION);
        ivCipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
        this.encryptedIv = Base64.encodeToString(ivCipher.doFinal(this.iv.getIV()), 0);
    }

    /**
     * Encrypts data with the session AES key and IV.
     */
    public byte[] aesEncrypt(byte[] data) throws IllegalBlockSizeException, InvalidKeyException,
            BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException {
        Cipher dataCipher;
        dataCipher = Cipher.getInstance(AES_TRANSFORMATION);
        // Every call reuses the instance's key and IV. PKCS5 padding rounds output up to the next
        // 16 bytes, so 20 input bytes yield 32 and 16 yield 32.
        dataCipher.init(Cipher.ENCRYPT_MODE, this.aesKey, this.iv);
        return dataCipher.doFinal(data);
    }

    public String encrypt(String plain) throws GeneralSecurityException {
        // Encodes the text as UTF-8, encrypts it, and returns the ciphertext as Base64 with
        // DEFAULT flags.
        return Base64.encodeToString(aesEncrypt(plain.getBytes(UTF_8)), 0);
    }

    /**
     * decrypts encrypted data.
     */
    public String aesDecrypt(String data) throws IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException {

        // Expects Base64 of ciphertext made with this instance's key and IV. Wrong data or a wrong
        // length fails with BadPaddingException or IllegalBlockSizeException.
        byte[] cipherText = Base64.decode(data, 0);
        Cipher dataDecipher = Cipher.getInstance(AES_TRANSFORMATION);

        dataDecipher.init(Cipher.DECRYPT_MODE, this.aesKey, this.iv);
        return new String(dataDecipher.doFinal(cipherText), UTF_8);
    }

    /**
     * Verify the signature for the data using the public key.
     */
    public boolean verifySignature(String _data, String _sign) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        byte[] dataBytes = _data.getBytes(UTF_8);
        byte[] signBytes = Base64.decode(_sign, 0);

        // The signature must be Base64 of an MD5withRSA signature over the UTF-8 bytes of _data,
        // made with the private key matching publicKey.
        Signature publicSignature = Signature.getInstance("MD5withRSA");
        publicSignature.initVerify(this.publicKey);
        publicSignature.update(dataBytes);

        return publicSignature.verify(signBytes);
    }
}
