/*
 * Frames an IV and ciphertext into one versioned Base64 string and parses it back. encode and
 * decode share the byte layout given in the class comment. encode throws on bad arguments, while
 * decode returns null on any unreadable value.
 */
package net.dorranex.android.core;

import java.util.Arrays;
import java.util.Base64;

/**
 * Versioned on-disk ciphertext framing:
 * version(1 byte) || ivLength(1 byte) || iv || ciphertext(+tag).
 * Pure (JVM-testable).
 */
public final class Envelope {
    public static final int VERSION = 1;

    private Envelope() {}

    public static final class Parts {
        public final byte[] iv;
        public final byte[] ciphertext;
        Parts(byte[] iv, byte[] ciphertext) { this.iv = iv; this.ciphertext = ciphertext; }
    }

    /** Wrap a cipher's raw iv + ciphertext into a versioned base64 envelope. */
    public static String encode(byte[] iv, byte[] ciphertext) {
        // The length must fit the single length byte, so the IV is 1 to 255 bytes.
        if (iv == null || iv.length == 0 || iv.length > 0xFF) throw new IllegalArgumentException("iv length");
        if (ciphertext == null || ciphertext.length == 0) throw new IllegalArgumentException("ciphertext");
        // A 12-byte IV and 20-byte ciphertext give a 34-byte frame with ciphertext starting at
        // offset 14.
        byte[] frame = new byte[1 + 1 + iv.length + ciphertext.length];
        frame[0] = (byte) VERSION;
        frame[1] = (byte) iv.length;
        System.arraycopy(iv, 0, frame, 2, iv.length);
        System.arraycopy(ciphertext, 0, frame, 2 + iv.length, ciphertext.length);
        return Base64.getEncoder().encodeToString(frame);
    }

    /** Parse a base64 envelope back into iv + ciphertext, or null if malformed/unsupported. */
    public static Parts decode(String value) {
        if (value == null || value.isEmpty()) return null;
        byte[] data;
        try {
            data = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Masking with 0xFF reads the version byte unsigned before comparing.
        if (data.length < 3 || (data[0] & 0xFF) != VERSION) return null;
        int ivLength = data[1] & 0xFF;
        // At least one ciphertext byte must follow the IV, matching encode's rule: ivLength 12
        // needs more than 14 bytes in total.
        if (ivLength == 0 || data.length <= 2 + ivLength) return null;
        return new Parts(
                Arrays.copyOfRange(data, 2, 2 + ivLength),
                Arrays.copyOfRange(data, 2 + ivLength, data.length));
    }
}
