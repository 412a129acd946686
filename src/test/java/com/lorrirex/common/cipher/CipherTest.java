/*
 * Checks the symmetric ciphers by encrypting a fixed JSON string and decrypting it back. It does
 * this first with generated Base64 keys, then with plain-text keys, and last through the ciphers
 * DataManager hands out for its default and dynamic keys. The cipher helper maps a CipherType to
 * its class and sends every type other than AES and DES to DESedeCipher. assertRoundTrip is the
 * check all of these share. DataManager is a singleton, so tearDown clears any dynamic key a test
 * has set.
 */
package com.lorrirex.common.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.enums.CipherType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {

    /**
     * Holds non-ASCII characters, so the round trip also covers multibyte UTF-8 text.
     */
    private static final String TEXT = "{\"user\":\"张三\",\"n\":42}";

    @After
    public void tearDown() {
        DataManager.getInstance().setDynamicKey(null);
    }

    private static BaseCipher cipher(CipherType type, String key, boolean isBase64) throws Exception {
        switch (type) {
            case AES: return new AESCipher(key, isBase64);
            case DES: return new DESCipher(key, isBase64);
            default: return new DESedeCipher(key, isBase64);
        }
    }

    private static void assertRoundTrip(BaseCipher cipher) throws Exception {
        String secret = cipher.encrypt(TEXT);
        // Guards against a cipher that returns its input unchanged, which would pass the equality
        // check below on its own.
        assertNotEquals(TEXT, secret);
        assertEquals(TEXT, cipher.decrypt(secret));
    }

    @Test
    public void eachCipherRoundTripsWithAGeneratedBase64Key() throws Exception {
        for (CipherType type : new CipherType[] {CipherType.AES, CipherType.DES, CipherType.DESede}) {
            String key = KeyGeneratorUtil.generateBase64Key(type);
            assertRoundTrip(cipher(type, key, true));
        }
    }

    @Test
    public void plainTextKeysWorkAndAWrongKeyFails() throws Exception {
        // The plain-text keys are 16, 8 and 24 ASCII characters, the key sizes that AES-128, DES
        // and triple DES take.
        assertRoundTrip(new AESCipher("0123456789abcdef", false));
        assertRoundTrip(new DESCipher("12345678", false));
        assertRoundTrip(new DESedeCipher("0123456789abcdef01234567", false));

        String secret = new AESCipher("0123456789abcdef", false).encrypt(TEXT);
        // A wrong AES key may either throw or yield some other text. The test accepts both
        // outcomes but never the original text.
        try {
            assertNotEquals(TEXT, new AESCipher("fedcba9876543210", false).decrypt(secret));
        } catch (GeneralSecurityException expected) {
        }
        try {
            new DESCipher("0123456789abcdef", false).encrypt(TEXT);
            fail("DES takes an 8-byte key only");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void noneCipherPassesTextThrough() throws Exception {
        NoneCipher cipher = new NoneCipher();
        assertEquals(TEXT, cipher.encrypt(TEXT));
        assertEquals(TEXT, cipher.decrypt(TEXT));
    }

    @Test
    public void dataManagerCiphers() throws Exception {
        DataManager manager = DataManager.getInstance();
        assertRoundTrip(manager.getDefaultCipher());
        assertTrue(manager.getDefaultCipher() instanceof AESCipher);

        String[] keys = {"12345678", "0123456789abcdef", "0123456789abcdef01234567"};
        CipherType[] types = {CipherType.DES, CipherType.AES, CipherType.DESede};
        for (int i = 0; i < types.length; i++) {
            manager.setDynamicKey(keys[i]);
            BaseCipher cipher = manager.getDynamicCipher(types[i]);
            assertRoundTrip(cipher);
            // A cipher built on its own from the same plain-text key must decrypt the manager's
            // output, so the manager uses the dynamic key as plain text, not as Base64.
            assertEquals(TEXT, cipher(types[i], keys[i], false).decrypt(cipher.encrypt(TEXT)));
        }
        assertTrue(manager.getDynamicCipher(CipherType.None) instanceof NoneCipher);
        // Without a key there is no cipher, rather than one that passes the text through.
        manager.setDynamicKey(null);
        assertNull(manager.getDynamicCipher(CipherType.AES));
    }
}
