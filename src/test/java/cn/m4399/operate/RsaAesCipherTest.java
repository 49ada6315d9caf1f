/*
 * Checks RsaAesCipher against one 1024-bit RSA key pair made when the class loads. The public half
 * is given to the cipher as PEM text. The private half plays the receiving side: it unwraps
 * encryptedKey and encryptedIv with RSA/PKCS1 and decrypts the AES/CBC text on its own. Signatures
 * made with MD5withRSA by the same private key test verifySignature, and a Base64 string that is
 * not a key tests the constructor's rejection.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RsaAesCipherTest {
    /**
     * One key pair shared by all tests; a generation failure becomes an IllegalStateException when
     * the class initialises.
     */
    private static final KeyPair KEYS = newKeyPair();

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Flag 0 is Base64.DEFAULT, which ends the encoded body with a line break, so the END line
     * starts on its own line.
     */
    private static String pem() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(KEYS.getPublic().getEncoded(), 0)
                + "-----END PUBLIC KEY-----\n";
    }

    /**
     * Undoes the cipher's RSA wrapping of the key or IV, using the private half that only the
     * receiving side holds.
     */
    private static byte[] rsaDecrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        return cipher.doFinal(Base64.decode(data, 0));
    }

    @Test
    public void encryptsWithKeyAndIvThatTheServerCanRecover() throws Exception {
        RsaAesCipher cipher = new RsaAesCipher(pem());
        String encrypted = cipher.encrypt("state=abc&uid=42");

        // aesDecrypt recovers the plain text with the cipher's own key and IV.
        assertEquals("state=abc&uid=42", cipher.aesDecrypt(encrypted));

        // The receiver of the RSA-wrapped key and IV decrypts the same text.
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Building the AES key and IV only from the unwrapped bytes proves the wrapped values are
        // enough for a receiver.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsaDecrypt(cipher.encryptedKey), "AES"),
                new IvParameterSpec(rsaDecrypt(cipher.encryptedIv)));
        assertEquals("state=abc&uid=42",
                new String(aes.doFinal(Base64.decode(encrypted, 0)), StandardCharsets.UTF_8));
    }

    @Test
    public void verifiesOnlySignaturesOfTheKeyOwnerOverTheSameData() throws Exception {
        Signature signer = Signature.getInstance("MD5withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update("order=1".getBytes(StandardCharsets.UTF_8));
        String sign = Base64.encodeToString(signer.sign(), 0);

        RsaAesCipher cipher = new RsaAesCipher(pem());
        assertTrue(cipher.verifySignature("order=1", sign));
        // The same signature over different data must fail.
        assertFalse(cipher.verifySignature("order=2", sign));
    }

    @Test(expected = InvalidKeySpecException.class)
    public void refusesAKeyThatIsNotAPublicKey() throws Exception {
        // Base64 of plain text is not an encoded public key, so the constructor throws
        // InvalidKeySpecException.
        new RsaAesCipher(Base64.encodeToString("not a key".getBytes(StandardCharsets.UTF_8), 0));
    }
}
