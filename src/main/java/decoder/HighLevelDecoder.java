/*
 * Turns a bit string into text by reading it in three modes, tracked in a shared cursor:
 * alphanumeric, byte and numeric. decodeSegments calls the decode method for the cursor's mode
 * until no bits are consumed or a segment finishes. Each mode method reads characters while its
 * canRead check passes, then looks for a latch pattern that switches the cursor's mode. decode
 * repeats decodeSegment from each new offset. It passes every segment's text to
 * ScanPeriods.parseFields, appends the results, and carries a leftover digit into the next segment
 * as its prefix. The result builder and cursor are shared, so decodeSegment resets both before
 * each segment.
 */
package decoder;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

final class HighLevelDecoder {

    /**
     * The cursor holds both the bit position and the current mode; every decode method reads and
     * moves it.
     */
    private final BitArray bits;
    private final BitCursor cursor = new BitCursor();
    /**
     * Collects the characters of the current segment; decodeSegment clears it, and the mode
     * methods append to it.
     */
    private final StringBuilder result = new StringBuilder();

    HighLevelDecoder(BitArray bits) {
        this.bits = bits;
    }

    /**
     * Reads one character of the alphanumeric set: 5-bit digits and '$', otherwise 6-bit letters and punctuation.
     */
    private DecodedChar readAlphanumeric(int pos) {
        // Five bits first: 15 is '$', and 5 to 14 give the digits 0 to 9. For example, 7 gives
        // '2'.
        int first = readBits(pos, 5);
        if (first == 15) {
            return new DecodedChar(pos + 5, '$');
        }

        if (first >= 5 && first < 15) {
            return new DecodedChar(pos + 5, (char) ('0' + first - 5));
        }

        int next = readBits(pos, 6);

        // Six-bit values 32 to 57 map to letters by adding 33. For example, 32 gives 'A' and 57
        // gives 'Z'.
        if (next >= 32 && next < 58) {
            return new DecodedChar(pos + 6, (char) (next + 33));
        }

        char c;
        switch (next) {
            case 58:
                c = '*';
                break;
            case 59:
                c = ',';
                break;
            case 60:
                c = '-';
                break;
            case 61:
                c = '.';
                break;
            case 62:
                c = '/';
                break;
            default:
                throw new IllegalStateException("Decoding invalid alphanumeric value: " + next);
        }
        return new DecodedChar(pos + 6, c);
    }

    /**
     * Reads one character of the byte set: 5-bit digits and '$', 7-bit letters, otherwise 8-bit symbols.
     */
    private DecodedChar readByte(int pos) throws FormatException {
        int first = readBits(pos, 5);
        if (first == 15) {
            return new DecodedChar(pos + 5, '$');
        }

        if (first >= 5 && first < 15) {
            return new DecodedChar(pos + 5, (char) ('0' + first - 5));
        }

        int next = readBits(pos, 7);

        // Seven-bit values 64 to 89 add 1, so 64 gives 'A'. Values 90 to 115 add 7, so 90 gives
        // 'a'.
        if (next >= 64 && next < 90) {
            return new DecodedChar(pos + 7, (char) (next + 1));
        }

        if (next >= 90 && next < 116) {
            return new DecodedChar(pos + 7, (char) (next + 7));
        }

        // Only values that fail both the 5-bit and 7-bit checks reach the 8-bit table of symbols,
        // 232 to 252.
        int last = readBits(pos, 8);
        char c;
        switch (last) {
            case 232:
                c = '!';
                break;
            case 233:
                c = '"';
                break;
            case 234:
                c = '%';
                break;
            case 235:
                c = '&';
                break;
            case 236:
                c = '\'';
                break;
            case 237:
                c = '(';
                break;
            case 238:
                c = ')';
                break;
            case 239:
                c = '*';
                break;
            case 240:
                c = '+';
                break;
            case 241:
                c = ',';
                break;
            case 242:
                c = '-';
                break;
            case 243:
                c = '.';
                break;
            case 244:
                c = '/';
                break;
            case 245:
                c = ':';
                break;
            case 246:
                c = ';';
                break;
            case 247:
                c = '<';
                break;
            case 248:
                c = '=';
                break;
            case 249:
                c = '>';
                break;
            case 250:
                c = '?';
                break;
            case 251:
                c = '_';
                break;
            case 252:
                c = ' ';
                break;
            default:
                throw FormatException.getFormatInstance();
        }
        return new DecodedChar(pos + 8, c);
    }

    /**
     * Reads two digits packed into 7 bits, or a single 4-bit digit when fewer than 7 bits remain.
     */
    private NumericSegment readNumeric(int pos) throws FormatException {

        // With fewer than 7 bits left, a 4-bit value is read instead and the position jumps to the
        // end. 0 yields (10, 10), and n yields (n-1, 10), so 5 yields (4, 10).
        if (pos + 7 > bits.getSize()) {
            int numeric = readBits(pos, 4);
            if (numeric == 0) {
                return new NumericSegment(bits.getSize(), 10, 10);
            }
            return new NumericSegment(bits.getSize(), numeric - 1, 10);
        }
        int numeric = readBits(pos, 7);
        // The 7-bit value minus 8 splits into base-11 digits from 0 to 10. For example, 45 gives
        // 37, so digit1 is 3 and digit2 is 4; 8 gives (0, 0), and 127 gives (10, 9).
        int digit1 = (numeric - 8) / 11;
        int digit2 = (numeric - 8) % 11;

        return new NumericSegment(pos + 7, digit1, digit2);
    }

    /**
     * Bits are read most significant first. For example, the bits 1, 0, 1 at pos build 4|1 = 5.
     */
    static int readBitsFrom(BitArray bitArray, int pos, int numBits) {
        int result = 0;
        for (int i = 0; i < numBits; ++i) {
            if (bitArray.get(pos + i)) {
                result |= 1 << (numBits - i - 1);
            }
        }

        return result;
    }

    /**
     * Three zero bits switch to numeric mode.
     */
    private boolean isTerminator(int pos) {
        // All three bits must exist and be zero; a shorter tail never counts.
        if (pos + 3 > bits.getSize()) {
            return false;
        }
        int end = pos + 3;
        for (int i = pos; i < end; i++) {
            if (bits.get(i)) {
                return false;
            }
        }
        return true;
    }

    private boolean isAlphaLatch(int pos) {
        if (pos + 1 > bits.getSize()) {
            return false;
        }

        // Matches the pattern 00100. Near the end, only the bits that exist are checked, so a zero
        // tail of one or two bits also matches.
        for (int i = 0; i < 5 && i + pos < bits.getSize(); ++i) {
            if (i == 2) {
                if (!bits.get(pos + 2)) {
                    return false;
                }
            } else if (bits.get(i + pos)) {
                return false;
            }
        }
        return true;
    }

    private boolean isNumericEnd(int pos) {
        if (pos + 1 > bits.getSize()) {
            return false;
        }

        // Matches four zero bits, or a shorter all-zero tail at the end.
        for (int i = 0; i < 4 && i + pos < bits.getSize(); ++i) {
            if (bits.get(i + pos)) {
                return false;
            }
        }
        return true;
    }

    private boolean canReadAlphanumeric(int pos) {
        if (pos + 5 > bits.getSize()) {
            return false;
        }
        int first = readBits(pos, 5);
        // Values 5 to 15 cover the 5-bit digits and '$'. Six-bit values 16 to 31 start with a
        // 5-bit prefix of 8 to 15 and were already accepted, so in effect only 32 to 62 pass
        // below, which readAlphanumeric maps.
        if (first >= 5 && first < 16) {
            return true;
        }
        if (pos + 6 > bits.getSize()) {
            return false;
        }

        int next = readBits(pos, 6);
        return next >= 16 && next < 63;
    }

    private boolean canReadByte(int pos) {
        if (pos + 5 > bits.getSize()) {
            return false;
        }
        int first = readBits(pos, 5);
        if (first >= 5 && first < 16) {
            return true;
        }
        if (pos + 7 > bits.getSize()) {
            return false;
        }

        int next = readBits(pos, 7);
        if (next >= 64 && next < 116) {
            return true;
        }

        if (pos + 8 > bits.getSize()) {
            return false;
        }
        int last = readBits(pos, 8);
        return last >= 232 && last < 253;
    }

    private boolean canReadNumeric(int pos) {

        if (pos + 7 > bits.getSize()) {
            // In a short tail, at least 4 bits are needed for the single-digit form read by
            // readNumeric.
            return pos + 4 <= bits.getSize();
        }

        // A set bit among the four leading bits makes the 7-bit value at least 8, so subtracting 8
        // in readNumeric stays non-negative.
        for (int i = pos; i < pos + 3; ++i) {
            if (bits.get(i)) {
                return true;
            }
        }
        return bits.get(pos + 3);
    }

    private DecodeResult decodeAlphanumeric() {
        // Characters are read until the next bits do not form a valid character, or until
        // DecodedChar reports FNC1. FNC1 ends the segment at once without appending.
        while (canReadAlphanumeric(cursor.getPosition())) {
            DecodedChar decodedChar = readAlphanumeric(cursor.getPosition());
            cursor.setPosition(decodedChar.getNewPosition());
            if (decodedChar.isFnc1()) {
                return new DecodeResult(new DecodedSegment(cursor.getPosition(), result.toString()), true);
            }
            result.append(decodedChar.getValue());
        }

        // After the characters stop, three zero bits switch to numeric. Otherwise the 00100 latch
        // switches to byte mode, and its skip is clamped to the bit count when the pattern ran off
        // the end.
        if (isTerminator(cursor.getPosition())) {
            cursor.incrementPosition(3);
            cursor.setNumeric();
        } else if (isAlphaLatch(cursor.getPosition())) {
            if (cursor.getPosition() + 5 < bits.getSize()) {
                cursor.incrementPosition(5);
            } else {
                cursor.setPosition(bits.getSize());
            }
            cursor.setByte();
        }
        return new DecodeResult(false);
    }

    /**
     * The local result shadows the builder field. The loop runs again only when the mode method
     * moved the cursor without finishing, so a pass that consumes nothing ends decoding.
     */
    private DecodedSegment decodeSegments() throws FormatException {
        DecodeResult result;
        while (true) {
            int oldPosition = cursor.getPosition();
            if (cursor.isAlpha()) {
                result = decodeAlphanumeric();
            } else if (cursor.isByte()) {
                result = decodeByte();
            } else {
                result = decodeNumeric();
            }

            boolean isFnc1 = result.isFinished();

            if (oldPosition != cursor.getPosition() || isFnc1) {
                if (isFnc1) {
                    break;
                }
            } else {
                break;
            }
        }

        return result.getDecodedSegment();
    }

    /**
     * Same structure as decodeAlphanumeric with the byte character set, except the 00100 latch
     * here returns to alphanumeric mode.
     */
    private DecodeResult decodeByte() throws FormatException {
        while (canReadByte(cursor.getPosition())) {
            DecodedChar decodedChar = readByte(cursor.getPosition());
            cursor.setPosition(decodedChar.getNewPosition());
            if (decodedChar.isFnc1()) {
                return new DecodeResult(new DecodedSegment(cursor.getPosition(), result.toString()), true);
            }
            result.append(decodedChar.getValue());
        }

        if (isTerminator(cursor.getPosition())) {
            cursor.incrementPosition(3);
            cursor.setNumeric();
        } else if (isAlphaLatch(cursor.getPosition())) {
            if (cursor.getPosition() + 5 < bits.getSize()) {
                cursor.incrementPosition(5);
            } else {
                cursor.setPosition(bits.getSize());
            }
            cursor.setAlpha();
        }
        return new DecodeResult(false);
    }

    private DecodeResult decodeNumeric() throws FormatException {
        while (canReadNumeric(cursor.getPosition())) {
            NumericSegment numericSegment = readNumeric(cursor.getPosition());
            cursor.setPosition(numericSegment.getNewPosition());

            DecodedSegment decodedSegment;
            // A first digit flagged as FNC1 ends the segment before anything is appended. If only
            // the second digit is flagged, the other digit is handed on as the remaining value.
            if (numericSegment.isFirstDigitFnc1()) {
                if (numericSegment.isSecondDigitFnc1()) {
                    decodedSegment = new DecodedSegment(cursor.getPosition(), result.toString());
                } else {
                    decodedSegment =
                            new DecodedSegment(cursor.getPosition(), result.toString(), numericSegment.getSecondDigit());
                }
                return new DecodeResult(decodedSegment, true);
            }
            result.append(numericSegment.getFirstDigit());
            // When only the second digit is flagged, the first digit is kept in the text and the
            // segment ends after it.
            if (numericSegment.isSecondDigitFnc1()) {
                decodedSegment = new DecodedSegment(cursor.getPosition(), result.toString());
                return new DecodeResult(decodedSegment, true);
            }
            result.append(numericSegment.getSecondDigit());
        }

        // The numeric end pattern switches to alphanumeric and skips 4 bits.
        if (isNumericEnd(cursor.getPosition())) {
            cursor.setAlpha();
            cursor.incrementPosition(4);
        }

        return new DecodeResult(false);
    }

    String decode(StringBuilder remainingAlphaDigits, int offset)
            throws FormatException, NotFoundException {
        String firstAI = null;
        DecodedSegment decodedSegment;
        int nextOffset = offset;

        while (true) {
            decodedSegment = decodeSegment(nextOffset, firstAI);
            // Each segment's text goes through ScanPeriods.parseFields; a null result adds
            // nothing.
            String decodedData = ScanPeriods.parseFields(decodedSegment.getNewString());
            if (decodedData != null) {
                remainingAlphaDigits.append(decodedData);
            }

            if (decodedSegment.isRemaining()) {
                // A digit left over from a numeric pair becomes the prefix of the next segment.
                firstAI = String.valueOf(decodedSegment.getRemainingValue());
            } else {
                firstAI = null;
            }

            // Decoding stops when a segment consumes no bits, which also keeps the loop from
            // repeating at the same offset.
            if (nextOffset == decodedSegment.getNewPosition()) {
                break;
            } else {
                nextOffset = decodedSegment.getNewPosition();
            }
        }

        return remainingAlphaDigits.toString();
    }

    DecodedSegment decodeSegment(int offset, String firstAI) throws FormatException {

        // Clearing the shared builder and moving the cursor here is what lets decode call this
        // method repeatedly.
        result.setLength(0);
        if (firstAI != null) {
            result.append(firstAI);
        }
        cursor.setPosition(offset);
        DecodedSegment res = decodeSegments();
        // DecodeResult(false) may carry no segment, so null is checked before reading a remaining
        // value.
        if (res != null && res.isRemaining()) {
            return new DecodedSegment(cursor.getPosition(), result.toString(), res.getRemainingValue());
        } else {
            return new DecodedSegment(cursor.getPosition(), result.toString());
        }
    }

    int readBits(int nextBit, int numBits) {
        return readBitsFrom(bits, nextBit, numBits);
    }
}
