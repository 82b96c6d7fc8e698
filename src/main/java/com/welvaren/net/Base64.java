package com.welvaren.net;

/**
 * Utility class for Base64 decoding.
 */
public final class Base64 {

    /** The base64 'alphabet', as characters. */
    private static final char[] encodeTable = new char[64];

    /**
     * This array is a lookup table that translates Base64 alphabet characters
     * into their 6-bit values; other characters map to -1.
     */
    private static final byte[] decodeTable = new byte[128];

    static {
        // initialize lookup tables
        for (int i = 0; i < decodeTable.length; i++) {
            // -1 marks characters outside the alphabet, and isBase64Char depends on it.
            decodeTable[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            decodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        // initialize encode table
        for (int i = 0; i <= 25; i++) {
            encodeTable[i] = (char) ('A' + i);
        }
        for (int i = 26, j = 0; i <= 51; i++, j++) {
            encodeTable[i] = (char) ('a' + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++) {
            encodeTable[i] = (char) ('0' + j);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    /**
     * Tests if the given char is a white space character such as space, tab and
     * new line characters, or not.
     * 
     * @param octect
     *            The char to test
     * @return true if the given char is a whitespace character, false otherwise
     */
    private static boolean isWhitespace(final char octect) {
        return (octect == 0x20 || octect == 0xd || octect == 0xa || octect == 0x9);
    }

    /**
     * Tests if the given char is a pad character or not.
     * 
     * @param octect
     *            The char to test
     * @return true if the given char is a pad character, false otherwise
     */
    private static boolean isPadding(final char octect) {
        return (octect == '=');
    }

    /**
     * Tests if the given char is valid base64 character (inside alphabet
     * range).
     * 
     * @param octect
     *            The char to test
     * @return true if the given char is inside the base64 alphabet range, false
     *         otherwise
     */
    private static boolean isBase64Char(final char octect) {
        // The < 0x80 check keeps the decodeTable index in range for non-ASCII characters.
        return (octect < 0x80 && decodeTable[octect] != -1);
    }

    /**
     * Decodes a string containing characters in the Base64 alphabet.
     * 
     * @param inputString
     *            A string containing Base64 character data
     * @return a byte array containing binary data, or null if the input is invalid
     */
    public static byte[] decode(final String inputString) {
        if (inputString == null) {
            return null;
        }

        // Whitespace is stripped in place on this copy, so inputString itself is unchanged.
        char[] inputArray = inputString.toCharArray();

        // remove whitespace
        int len = stripWhitespace(inputArray);

        // length must be a multiple of 4
        if (len % 4 != 0) {
            return null;
        }

        int numberQuadruple = (len / 4);

        if (numberQuadruple == 0) {
            // Empty or all-whitespace input decodes to an empty array, not to null.
            return new byte[] {};
        }

        char d1 = 0, d2 = 0, d3 = 0, d4 = 0;
        byte dd1 = 0, dd2 = 0, dd3 = 0, dd4 = 0;
        int i = 0;

        // Sized for full groups only. Padding returns a shorter copy: 8 chars give 6 bytes, 5 with
        // one '=', 4 with two.
        int outLen = numberQuadruple * 3;
        byte[] decodedQuadruple = new byte[outLen];

        // The last group is handled separately because it is the only one that may carry padding.
        int lastData = len - 4;
        // first step, decode all the characters
        // but the last 4
        for (int counter = 0; counter < lastData;) {
            d1 = inputArray[counter++];
            d2 = inputArray[counter++];
            d3 = inputArray[counter++];
            d4 = inputArray[counter++];
            if (!isBase64Char(d1) || !isBase64Char(d2) || !isBase64Char(d3) || !isBase64Char(d4)) {
                return null;
            }

            dd1 = decodeTable[d1];
            dd2 = decodeTable[d2];
            dd3 = decodeTable[d3];
            dd4 = decodeTable[d4];

            // Four 6-bit values pack into 3 bytes: dd1=19 and dd2=22 give (19<<2)|(22>>4) = 77.
            // Table values are 0 to 63, so the shifts bring in no sign bits.
            decodedQuadruple[i++] = (byte) ((dd1 << 2) | (dd2 >> 4));
            decodedQuadruple[i++] = (byte) (((dd2 & 0x0F) << 4) | ((dd3 >> 2) & 0x0F));
            decodedQuadruple[i++] = (byte) ((dd3 << 6) | dd4);
        }

        // last step, decode the last four characters,
        // taking cognizance of possible padding characters.

        d1 = inputArray[len - 4];
        d2 = inputArray[len - 3];

        // The first two characters of the last group can never be padding.
        if (!isBase64Char(d1) || !isBase64Char(d2)) {
            return null;
        }

        dd1 = decodeTable[d1];
        dd2 = decodeTable[d2];

        d3 = inputArray[len - 2];
        d4 = inputArray[len - 1];
        if (isBase64Char(d3) && isBase64Char(d4)) {
            // There were no pad characters

            dd3 = decodeTable[d3];
            dd4 = decodeTable[d4];

            decodedQuadruple[i++] = (byte) ((dd1 << 2) | (dd2 >> 4));
            decodedQuadruple[i++] = (byte) (((dd2 & 0x0F) << 4) | ((dd3 >> 2) & 0x0F));
            decodedQuadruple[i++] = (byte) ((dd3 << 6) | dd4);
        } else if (isPadding(d3) && isPadding(d4)) {
            // Two pad characters: one byte remains; the unused bits must be zero
            if ((dd2 & 0x0F) != 0) {
                return null;
            }

            // The result is i + 1 bytes: 8 input chars ending in '==' give 4 bytes.
            byte[] decodedTriple = new byte[i + 1];
            System.arraycopy(decodedQuadruple, 0, decodedTriple, 0, i);
            decodedTriple[i] = (byte) ((dd1 << 2) | (dd2 >> 4));

            return decodedTriple;

        } else if (!isPadding(d3) && isPadding(d4)) {
            // One pad character: two bytes remain; the unused bits must be zero
            dd3 = decodeTable[d3];
            if ((dd3 & 0x03) != 0) {
                return null;
            }

            // The result is i + 2 bytes: 8 input chars ending in one '=' give 5 bytes.
            byte[] decodeTriple = new byte[i + 2];
            System.arraycopy(decodedQuadruple, 0, decodeTriple, 0, i);
            decodeTriple[i++] = (byte) ((dd1 << 2) | (dd2 >> 4));
            decodeTriple[i] = (byte) (((dd2 & 0x0F) << 4) | ((dd3 >> 2) & 0x0F));

            return decodeTriple;

        } else {
            // Invalid character or misplaced padding
            return null;
        }

        return decodedQuadruple;
    }

    /**
     * Removes all whitespace from an array of characters.
     * 
     * @param array
     *            character array
     * @return new length of the array
     */
    private static int stripWhitespace(final char[] array) {
        if (array == null) {
            return 0;
        }

        int i = 0;
        int limit = array.length;
        // Compacts the array in place. Entries past the returned length are left over and must be
        // ignored.
        for (int k = 0; k < limit; ++k) {
            if (!isWhitespace(array[k])) {
                array[i++] = array[k];
            }
        }

        return i;
    }

}
