/*
 * Decodes a packed set of up to 15 animation frames from a byte buffer into LCDUI Images. load()
 * reads a header byte and then takes one of two layouts, chosen by the format bits. One layout
 * keeps a palette per frame plus one shared pixel-index array. The other keeps one encoded image
 * blob plus per-frame replacement bytes. loadFrame() then builds and caches the Image for one
 * frame on demand. A set with one frame is decoded inside load() and its raw buffers dropped, so
 * later loadFrame(0) calls only update currentFrame.
 */
import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

final class FrameSet {

    /**
     * Bits 0x30 of the header byte; load handles the values 32 (palette-indexed pixels) and 0 (an
     * encoded image blob).
     */
    byte format;
    int width;
    int height;
    private int frameCount;
    private int paletteSize;
    private int dataLength;
    private int indexCount;
    private byte[] data;
    /**
     * Decoded images by frame index; a null entry has not been built yet.
     */
    Image[] frames;
    /**
     * Multi-frame format 0 only: for each frame, the indexCount bytes that go into the blob from
     * offset 33 on; row 0 holds the blob's own bytes.
     */
    private byte[][] rowData;
    /**
     * Format 32 only: one palette of 32-bit colours per frame, all indexing the same shared pixel
     * array.
     */
    private int[][] palettes;
    /**
     * Last in-range frame passed to loadFrame; -1 until the first such call.
     */
    int currentFrame;

    FrameSet() {
        currentFrame = -1;
    }

    final void loadFrame(int frame) {
        if (frame >= frameCount) {
            return;
        }
        if (frames[frame] == null && frame < frameCount) {
            if (format == 32) {
                if (frames[frame] == null) {
                    int length = width * height;
                    int[] shorts = new int[length];
                    for (int i = 0; i < length; i++) {
                        // Each pixel byte is an unsigned palette index, so frames share their
                        // pixels and differ only in colours; the colours are used as ARGB with
                        // alpha processing on.
                        shorts[i] = palettes[frame][data[i] & 0xff];
                    }

                    frames[frame] = Image.createRGBImage(shorts, width, height, true);
                    System.gc();
                }
            } else {
                if (frameCount > 1) {
                    // The shared blob is patched in place, so it holds this frame's bytes until
                    // another frame is decoded.
                    for (int j = 0; j < indexCount; j++) {
                        data[j + 33] = rowData[frame][j];
                    }

                }
                frames[frame] = Image.createImage(data, 0, dataLength);
            }
        }
        currentFrame = frame;
    }

    final void load(byte[] dataBuffer, int baseOffset) {
        // The low 4 bits of the header byte give the frame count (0-15) and bits 0x30 give the
        // format.
        frameCount = (byte) (dataBuffer[baseOffset] & 0xf);
        format = (byte) (dataBuffer[baseOffset] & 0x30);
        if (format == 32) {
            // A size byte of 0 stands for 256 colours.
            paletteSize = dataBuffer[baseOffset + 1] & 0xff;
            if (paletteSize == 0) {
                paletteSize = 256;
            }
            int pos = baseOffset + 1;
            pos++;
            palettes = (int[][]) Array.newInstance(int.class, new int[] {frameCount, paletteSize});
            for (int palette = 0; palette < frameCount; palette++) {
                for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
                    // Colours are stored little-endian, 4 bytes each, with frameCount palettes
                    // back to back.
                    palettes[palette][colorIndex] = (dataBuffer[pos] & 0xff) | ((dataBuffer[pos + 1] & 0xff) << 8)
                            | ((dataBuffer[pos + 2] & 0xff) << 16) | ((dataBuffer[pos + 3] & 0xff) << 24);
                    pos += 4;
                }
            }

            // Width and height follow as 16-bit little-endian values, then width*height index
            // bytes; for example, 3x2 pixels read 6 bytes.
            width = (dataBuffer[pos] & 0xff) | ((dataBuffer[pos + 1] & 0xff) << 8);
            height = (dataBuffer[pos + 2] & 0xff) | ((dataBuffer[pos + 3] & 0xff) << 8);
            int pixelCount = width * height;
            data = new byte[pixelCount];
            pos += 4;
            for (int pixel = 0; pixel < pixelCount; pixel++) {
                data[pixel] = dataBuffer[pos];
                pos++;
            }

        }
        frames = new Image[frameCount];
        if (format == 0) {
            // Format 0 header: a 4-byte little-endian blob length, then a 2-byte little-endian
            // replacement count, with the blob starting at baseOffset + 7.
            dataLength = (dataBuffer[baseOffset + 1] & 0xff) | ((dataBuffer[baseOffset + 2] & 0xff) << 8)
                    | ((dataBuffer[baseOffset + 3] & 0xff) << 16) | ((dataBuffer[baseOffset + 4] & 0xff) << 24);
            indexCount = (dataBuffer[baseOffset + 5] & 0xff) | ((dataBuffer[baseOffset + 6] & 0xff) << 8);
            data = new byte[dataLength];
            int textWrapWidth = baseOffset + 7;
            for (int pos = 0; pos < dataLength; pos++) {
                data[pos] = (byte) dataBuffer[textWrapWidth];
                textWrapWidth++;
            }

            // Width and height come from inside the blob, as big-endian 16-bit values at bytes
            // 18-19 and 22-23.
            width = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
            height = ((data[22] & 0xff) << 8) | (data[23] & 0xff);
            if (frameCount > 1) {
                rowData = (byte[][]) Array.newInstance(byte.class, new int[] {frameCount, indexCount});
                for (int j = 0; j < indexCount; j++) {
                    rowData[0][j] = data[j + 33];
                }

                // Replacement bytes for frames 1 onward follow the blob directly, indexCount bytes
                // per frame.
                for (int frame = 1; frame < frameCount; frame++) {
                    for (int k = 0; k < indexCount; k++) {
                        rowData[frame][k] = (byte) dataBuffer[textWrapWidth];
                        textWrapWidth++;
                    }

                }

            }
        }
        // Multi-frame sets keep their raw buffers for later loadFrame calls.
        if (frameCount == 1) {
            loadFrame(0);
            palettes = null;
            rowData = null;
            data = null;
            System.gc();
        }
    }
}
