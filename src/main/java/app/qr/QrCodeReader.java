/*
 * Decodes a QR code from a binarised image with ZXing, either by locating it with the library's
 * Detector or, when the PURE_BARCODE hint is present, by sampling an image that holds only an
 * axis-aligned code. Both paths hand a module-grid BitMatrix to the shared Decoder. The text and
 * raw bytes are then wrapped in a Result with the located points, plus byte segments,
 * error-correction level and structured-append data when they are present. The pure path estimates
 * the module size from the top-left corner and reads each module at its centre.
 */
package app.qr;

import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import java.util.List;
import java.util.Map;

import com.google.zxing.qrcode.detector.Detector;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

public class QrCodeReader implements Reader {

    /**
     * Shared zero-length array used as the points on the pure path, where no corners are located.
     */
    private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];

    /**
     * Created once with the reader and reused by every decode call.
     */
    private final Decoder decoder = new Decoder();

    /**
     * Maps the bounding box of the set bits onto a square grid of modules and reads one pixel per
     * module. A box that is missing, degenerate, not square in module count or misaligned by more
     * than half a module raises NotFoundException.
     */
    private static BitMatrix extractPureBits(BitMatrix BMX)
            throws NotFoundException {

        // Each is [x, y] of the first and last set pixel; either is null when no bit is set.
        int[] enclosingRectangle = BMX.getTopLeftOnBit();
        int[] enclosingRectangleManager = BMX.getBottomRightOnBit();

        if (enclosingRectangle == null || enclosingRectangleManager == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        float moduleSize = estimateModuleSize(enclosingRectangle, BMX);

        int top = enclosingRectangle[1];
        int yOfBottom = enclosingRectangleManager[1];
        int left = enclosingRectangle[0];
        int xOfRight = enclosingRectangleManager[0];
        if (left >= xOfRight || top >= yOfBottom) {
            throw NotFoundException.getNotFoundInstance();
        }

        // The code is treated as square: the right edge follows the height
        int szOfLeftY = yOfBottom - top;
        if (szOfLeftY != xOfRight - left) {
            // Width is made to follow height, e.g. top 10, bottom 100 and left 10 give right 100.
            xOfRight = left + szOfLeftY;
            if (xOfRight >= BMX.getWidth()) {
                throw NotFoundException.getNotFoundInstance();
            }
        }

        // Module count per side, e.g. a 91-pixel side at module size 4.33 rounds to 21.
        int szOfMatrixSzX = Math.round((xOfRight - left + 1) / moduleSize);
        int szOfMatrixSzY = Math.round((szOfLeftY + 1) / moduleSize);
        if (szOfMatrixSzX <= 0 || szOfMatrixSzY <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        if (szOfMatrixSzY != szOfMatrixSzX) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Sample from the middle of each module
        int szOfMatrixManager = (int) (moduleSize / 2.0f);
        top += szOfMatrixManager;
        left += szOfMatrixManager;

        // How far the last sample column would fall past the right edge; up to half a module
        // shifts the grid left, more means the size estimate does not fit.
        int matrixEdgeRight = (int) ((szOfMatrixSzX - 1) * moduleSize) + left - xOfRight;
        if (matrixEdgeRight > 0) {
            if (matrixEdgeRight > szOfMatrixManager) {
                throw NotFoundException.getNotFoundInstance();
            }
            left -= matrixEdgeRight;
        }
        int matrixEdgeBottom = (int) ((szOfMatrixSzY - 1) * moduleSize) + top - yOfBottom;
        if (matrixEdgeBottom > 0) {
            if (matrixEdgeBottom > szOfMatrixManager) {
                throw NotFoundException.getNotFoundInstance();
            }
            top -= matrixEdgeBottom;
        }

        // Row y is sampled at top plus y times the module size, truncated to whole pixels.
        BitMatrix bits = new BitMatrix(szOfMatrixSzX, szOfMatrixSzY);
        for (int y = 0; y < szOfMatrixSzY; y++) {
            int iOffset = top + (int) (y * moduleSize);
            for (int x = 0; x < szOfMatrixSzX; x++) {
                if (BMX.get(left + (int) (x * moduleSize), iOffset)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }

    // Walks diagonally from the top-left corner until the fifth colour change;
    // that distance spans seven modules.
    private static float estimateModuleSize(int[] position, BitMatrix BMX) throws NotFoundException {
        int szOfBitmapMatrix = BMX.getHeight();
        int szOfMtx = BMX.getWidth();
        int x = position[0];
        int y = position[1];
        // Starts in black because the starting point is the first set bit.
        boolean inBlack = true;
        int transitions = 0;
        while (x < szOfMtx && y < szOfBitmapMatrix) {
            if (inBlack != BMX.get(x, y)) {
                if (++transitions == 5) {
                    break;
                }
                inBlack = !inBlack;
            }
            x++;
            y++;
        }

        // Reaching an edge before the fifth change means the diagonal walk ran out of image.
        if (x == szOfMtx || y == szOfBitmapMatrix) {
            throw NotFoundException.getNotFoundInstance();
        }

        // e.g. a 35-pixel walk gives a module size of 5.0.
        return (x - position[0]) / 7.0f;
    }

    @Override
    public Result decode(BinaryBitmap image)
            throws FormatException, NotFoundException, ChecksumException {
        return decode(image, null);
    }

    @Override
    public final Result decode(BinaryBitmap BinMtx, Map<DecodeHintType,?> hints)
            throws FormatException, NotFoundException, ChecksumException {

        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the PURE_BARCODE key is checked; its value is ignored.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = extractPureBits(BinMtx.getBlackMatrix());
            decoderResult = decoder.decode(bits, hints);
            points = EMPTY_POINTS;
        } else {
            DetectorResult detectorResult = new Detector(BinMtx.getBlackMatrix()).detect(hints);
            decoderResult = decoder.decode(detectorResult.getBits(), hints);
            points = detectorResult.getPoints();
        }

        // When the decoder reports this metadata, the points are corrected for a mirrored code; on
        // the pure path the array is empty.
        if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
            ((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
        }

        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points,
                BarcodeFormat.QR_CODE);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        // Metadata entries are added only when the decoder produced them.
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        if (decoderResult.hasStructuredAppend()) {
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE,
                    decoderResult.getStructuredAppendSequenceNumber());
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY,
                    decoderResult.getStructuredAppendParity());
        }
        return result;
    }

    /**
     * Does nothing; the reader keeps no per-decode state of its own to clear.
     */
    @Override
    public void reset() {

    }

}
