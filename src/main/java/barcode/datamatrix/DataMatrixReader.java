/*
 * Reads a Data Matrix symbol from a binarized image through the zxing Reader interface. When the
 * PURE_BARCODE hint is present, decode samples the grid itself through extractPureBits and
 * computeModuleSize; otherwise zxing's Detector locates and samples the symbol. Either bit grid
 * then goes to the one shared Decoder. The decoded text, raw bytes, corner points and any
 * byte-segment or error-correction metadata are packed into a Result.
 */
package barcode.datamatrix;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import com.google.zxing.datamatrix.decoder.Decoder;

import com.google.zxing.datamatrix.detector.Detector;

/**This implementation can detect and decode Data Matrix codes in an image.
 */

public final class DataMatrixReader implements Reader {
    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
    private final Decoder decoder = new Decoder();

    /**
     * Empty body, so nothing is cleared between calls.
     */
    @Override
    public void reset() {

    }

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        // Passing null hints always takes the detector path, because the pure branch needs a
        // non-null map that contains PURE_BARCODE.
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException, NotFoundException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the key matters and its value is never read. The pure path finds no
        // corner points, so its Result carries an empty array.
        if ( hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = extractPureBits(image.getBlackMatrix());
            decoderResult = decoder.decode(bits);
            points = NO_POINTS;
        } else {
            DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
            decoderResult = decoder.decode(detectorResult.getBits());
            points = detectorResult.getPoints();
        }

        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.DATA_MATRIX);
        // Metadata is attached only when the decoder supplied it, so an absent value leaves its
        // key unset rather than storing null.
        List byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }
    /**Reads the code's bits straight from the image, taking one sample per module.*/

    private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

        // The dark-pixel bounding box gives the symbol's extent. Either lookup returning null
        // means the image has no dark pixel, which is reported as not found.
        int [] leftTopBlack = image.getTopLeftOnBit();
        int [] rightBottomBlack = image.getBottomRightOnBit();

        if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        int moduleSize = computeModuleSize(leftTopBlack, image);

        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];

        // Module counts come from integer division of the box size by one module's width. Example:
        // left 10, right 109 and module size 5 give (109 - 10 + 1) / 5 = 20 columns.
        int matrixWidth = (right - left + 1) / moduleSize;
        int matrixHeight = (bottom - top + 1) / moduleSize;
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Push in the "border" by half the module width so that we start
        // sampling in the middle of the module.
        int nudge = moduleSize / 2;
        // Continuing the example, a nudge of 2 samples the columns at x = 12, 17, 22 and so on,
        // near each module's centre.
        top += nudge;
        left += nudge;

        // Now just read off the bits

        BitMatrix bits = new BitMatrix( matrixWidth, matrixHeight);

        for (int y = 0; y < matrixHeight; y++) {
            int iOffset = top + y * moduleSize;
            for (int x = 0; x < matrixWidth; x++) {
                if (image.get(left + x * moduleSize, iOffset)) {
                    bits.set(x, y);
                }
            }
        }

        return bits;
    }

    /**
     * Takes one module's width to be the run of dark pixels going right from the top-left dark
     * pixel along its row, so it assumes that run covers exactly one module. If the run reaches
     * the image's right edge, no light pixel ended it and the search fails.
     */
    private static int computeModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {

        int width = image.getWidth();
        int x=leftTopBlack[0];
        int y=leftTopBlack[1];

        while ( x < width && image.get(x,y)) {
            x++;
        }
        if ( x == width ) {
            throw NotFoundException.getNotFoundInstance();
        }
        int moduleSize = x - leftTopBlack[0];
        if (moduleSize == 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        return moduleSize;
    }

}
