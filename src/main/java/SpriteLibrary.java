import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the .anj animation data for a fixed list of type ids, and the images that data names.
 * Every per-sprite array is indexed by the sprite's position in the constructor's typeIds, and
 * typeIndex recovers that position from an id.
 */
public final class SpriteLibrary {

    private Image[] images;

    private short[] typeKeys;
    private int spriteCount;
    private int imageCount;

    private String[] actionNames;
    private String[] imageNames;
    private int[] imageIndex;
    private int[] frameCount;
    private int[][] frameOffsetX;
    private int[][] frameOffsetY;
    private int[][] clipWidth;
    private int[][] clipHeight;
    private int[] partCount;
    private int[][] partX;
    private int[][] partY;
    private int[][] partClipX;
    private int[][] partClipY;
    private int[][] partSrcX;
    private int[][] partSrcY;
    private int[][] partWidth;
    private int[][] partHeight;
    private short[][] partTileX;
    private short[][] partTileY;
    private int[][] partPieceCount;
    private short[][][] pieceX;
    private short[][][] pieceY;
    private short[][][] pieceSrcX;
    private short[][][] pieceSrcY;
    private boolean[][][] pieceFlip;
    private int[] actionCount;
    private int[][] actionTypes;
    private int[][] actionFrameCounts;
    private short[][][] actionFrames;
    private byte[][] actionDurations;

    private InputStream input;
    private int fileLength;
    private byte[] fileData;
    private int dataPos;
    private String currentName;
    private String currentSpriteName;
    private int currentFrame;
    private int currentPart;

    private long memoryBefore;
    private long memoryTotal;
    private Runtime runtime = Runtime.getRuntime();

    RspImageLoader rspLoader;

    /**
     * Reads the first size entries of typeIds, and each must appear in GameConstants.FRAME_IDS.
     * All parsing happens here. Memory use is logged by calling gc before each freeMemory reading,
     * so each difference counts only retained data.
     */
    public SpriteLibrary(int size, short[] typeIds) {

        runtime.gc();
        memoryTotal = runtime.freeMemory();

        spriteCount = size;
        typeKeys = new short[size];
        for (int i = 0; i < spriteCount; i++) {
            typeKeys[i] = typeIds[i];
        }

        imageCount = 0;
        // Arrays are sized per sprite before any file is read. imageNames gets one slot per
        // sprite, which is enough because each file adds at most one new image name.
        allocateArrays(size);
        runtime.gc();
        memoryTotal -= runtime.freeMemory();
        System.out.println("Sprite Library data used " + memoryTotal + " Byte (" + (memoryTotal >> 10) + "KB)");
        memoryTotal = runtime.freeMemory();

        System.out.println("//===========================================//");
        System.out.println("//             ANJ Memory State              //");
        System.out.println("//===========================================//");

        for (int t = 0; t < size; t++) {
            currentName = typeName(typeIds[t]);
            try {
                input = getClass().getResourceAsStream(currentName + ".anj");
                // The resource length is not known in advance. The stream is read once to count
                // the bytes, then reopened to fill a buffer of exactly that size.
                fileLength = 0;
                while (input.read() != -1) {
                    fileLength++;
                }
                input.close();
                input = getClass().getResourceAsStream(currentName + ".anj");
                fileData = new byte[fileLength];
                new DataInputStream(input).readFully(fileData, 0, fileLength);
                input.close();
            } catch (IOException e) {
                System.out.println(currentName + ".anj not exist!");
            }

            // Each file is parsed from offset 0. The buffer is dropped afterwards, so only the
            // parsed arrays stay in memory.
            dataPos = 0;
            runtime.gc();
            memoryBefore = runtime.freeMemory();
            loadSprite(t);
            runtime.gc();
            memoryBefore -= runtime.freeMemory();
            System.out.println(currentName + ".anj used " + memoryBefore + " Byte (" + (memoryBefore >> 10) + "KB)");
            fileData = null;
        }
        System.out.println("---------------------------------------------");
        runtime.gc();
        memoryTotal -= runtime.freeMemory();
        System.out.println("All anj files used " + memoryTotal + " Byte (" + (memoryTotal >> 10) + "KB)");
        memoryTotal = runtime.freeMemory();

        System.out.println();
        System.out.println("//===========================================//");
        System.out.println("//            RSP Memory State               //");
        System.out.println("//===========================================//");

        runtime.gc();
        rspLoader = new RspImageLoader();
        // imageCount is final only after every .anj file is parsed, so the image array is created
        // here. Each distinct image loads once even when several sprites share it.
        images = new Image[imageCount];
        for (int x = 0; x < imageCount; x++) {
            runtime.gc();
            memoryBefore = runtime.freeMemory();
            images[x] = rspLoader.loadImage(imageNames[x]);
            runtime.gc();
            memoryBefore -= runtime.freeMemory();
            System.out.println(imageNames[x] + " used " + memoryBefore + " Byte (" + (memoryBefore >> 10) + "KB)");
        }
        rspLoader.reset();
        rspLoader = null;

        runtime.gc();
        System.out.println("---------------------------------------------");
        runtime.gc();
        memoryTotal -= runtime.freeMemory();
        System.out.println("All rsp files used " + memoryTotal + " Byte (" + (memoryTotal >> 10) + "KB)");
        System.out.println();
        // The names are needed only to load the images, while the loaded Image objects stay in
        // images.
        imageNames = null;
    }

    /**
     * Drops every table reference so the data can be collected. Any later call into this object
     * fails.
     */
    public void clearArrays() {

        images = null;
        typeKeys = null;
        actionNames = null;
        imageNames = null;
        imageIndex = null;
        frameCount = null;
        frameOffsetX = null;
        frameOffsetY = null;
        clipWidth = null;
        clipHeight = null;
        partCount = null;
        partX = null;
        partY = null;
        partClipX = null;
        partClipY = null;
        partSrcY = null;
        partSrcX = null;
        partWidth = null;
        partHeight = null;
        partTileX = null;
        partTileY = null;
        partPieceCount = null;
        pieceX = null;
        pieceY = null;
        pieceSrcX = null;
        pieceFlip = null;
        pieceSrcY = null;
        actionCount = null;
        actionTypes = null;
        actionFrameCounts = null;
        actionFrames = null;
        actionDurations = null;
    }

    private byte readByte() {
        return fileData[dataPos++];
    }

    // Little-endian 16-bit value
    private short readShort() {
        // (b + 256) & 0xff turns a signed byte into 0..255, because + binds tighter than &. Bytes
        // 0x34, 0x12 give 0x1234. Bytes 0xFF, 0xFF give -1 after the short cast, and loadSprite
        // relies on such negative values.
        return (short) ((fileData[dataPos++] + 256 & 0xff) + ((fileData[dataPos++] + 256 & 0xff) << 8));
    }

    // Little-endian 32-bit value
    private int readInt() {
        // Bytes 0x10, 0x00, 0x00, 0x00 give 16. The last byte is shifted by 24 into the sign bit,
        // so a last byte of 0x80 or more reads as negative.
        return ((fileData[dataPos++] + 256) & 0xff)
                + (((fileData[dataPos++] + 256) & 0xff) << 8)
                + (((fileData[dataPos++] + 256) & 0xff) << 16)
                + (((fileData[dataPos++] + 256) & 0xff) << 24);
    }

    // Reads a zero-terminated string stored in a fixed 32-byte field
    private String readString() {
        // Always advances dataPos by exactly 32. After a terminator at position i, the remaining
        // 31 - i bytes are skipped. With no terminator, all 32 bytes become the string. Bytes are
        // decoded with the platform default charset.
        byte[] buf = new byte[32];
        int i = 0;
        while (i < 32) {
            buf[i] = readByte();
            if (buf[i] == 0) {
                dataPos += 31 - i;
                break;
            }
            i++;
        }
        return new String(buf, 0, i);
    }

    /**
     * Returns null for an id that is not in FRAME_IDS.
     */
    private String typeName(short typeId) {
        int idx = 0;
        while (typeId != GameConstants.FRAME_IDS[idx]) {
            idx++;
            if (idx == GameConstants.FRAME_IDS.length) {
                System.out.println("Type Key Error:" + typeId + " doesn't exit!");
                return null;
            }
        }
        return GameConstants.SPRITE_NAMES[idx];
    }

    /**
     * Unknown names map to 0, so a misspelled action in a file is stored as "none" rather than
     * rejected.
     */
    private int actionIndex(String actionName) {
        int idx = 0;
        while (!actionName.equals(GameConstants.ACTION_NAMES[idx])) {
            idx++;
            if (idx == GameConstants.ACTION_NAMES.length) {
                System.out.println("Action Name Error:" + actionName + " not found in action table!");
                return 0;
            }
        }
        return idx;
    }

    private void allocateArrays(int sprites) {
        actionNames     = new String[sprites];
        imageIndex      = new int[sprites];
        imageNames      = new String[sprites];
        frameCount      = new int[sprites];
        frameOffsetX    = new int[sprites][];
        frameOffsetY    = new int[sprites][];
        clipWidth       = new int[sprites][];
        clipHeight      = new int[sprites][];
        partCount       = new int[sprites];
        partX           = new int[sprites][];
        partY           = new int[sprites][];
        partClipX       = new int[sprites][];
        partClipY       = new int[sprites][];
        partSrcX        = new int[sprites][];
        partSrcY        = new int[sprites][];
        partWidth       = new int[sprites][];
        partHeight      = new int[sprites][];
        partTileX       = new short[sprites][];
        partTileY       = new short[sprites][];
        partPieceCount  = new int[sprites][];
        pieceX          = new short[sprites][][];
        pieceY          = new short[sprites][][];
        pieceSrcX       = new short[sprites][][];
        pieceSrcY       = new short[sprites][][];
        pieceFlip       = new boolean[sprites][][];
        actionCount     = new int[sprites];
        actionTypes     = new int[sprites][];
        actionFrameCounts = new int[sprites][];
        actionFrames    = new short[sprites][][];
        actionDurations = new byte[sprites][];
    }





    /**
     * Parses one .anj buffer in a fixed order: two 32-byte strings, 4 skipped bytes, frame
     * rectangles, parts with their pieces, then actions. Changing any field's order or size shifts
     * every later read.
     */
    private void loadSprite(int index) {

        actionNames[index] = readString();
        currentSpriteName = readString();

        // Reuses the existing image slot when another sprite already named the same image.
        // Otherwise the name is appended and imageCount grows by one.
        imageIndex[index] = 0;
        if (imageCount != 0) {
            while (!currentSpriteName.equals(imageNames[imageIndex[index]])) {
                imageIndex[index]++;
                if (imageIndex[index] == imageCount) {
                    break;
                }
            }
            if (imageIndex[index] == imageCount) {
                imageNames[imageIndex[index]] = currentSpriteName;
                imageCount++;
            }
        } else {
            imageNames[0] = currentSpriteName;
            imageCount++;
        }
        dataPos += 4; // skip 4 unused bytes

        frameCount[index] = readInt();
        frameOffsetX[index] = new int[frameCount[index]];
        frameOffsetY[index] = new int[frameCount[index]];
        clipWidth[index] = new int[frameCount[index]];
        clipHeight[index] = new int[frameCount[index]];

        // Each frame stores left, top, right and bottom, and width and height are kept as
        // differences. For example, 10, 4, 26, 20 gives a 16 by 16 rectangle at 10, 4.
        for (int f = 0; f < frameCount[index]; f++) {
            frameOffsetX[index][f] = readInt();
            frameOffsetY[index][f] = readInt();
            clipWidth[index][f] = readInt() - frameOffsetX[index][f];
            clipHeight[index][f] = readInt() - frameOffsetY[index][f];
        }

        partCount[index] = readInt();
        partTileX[index] = new short[partCount[index]];
        partTileY[index] = new short[partCount[index]];
        partX[index] = new int[partCount[index]];
        partY[index] = new int[partCount[index]];
        partClipX[index] = new int[partCount[index]];
        partClipY[index] = new int[partCount[index]];
        partSrcX[index] = new int[partCount[index]];
        partSrcY[index] = new int[partCount[index]];
        partWidth[index] = new int[partCount[index]];
        partHeight[index] = new int[partCount[index]];
        partPieceCount[index] = new int[partCount[index]];
        pieceX[index] = new short[partCount[index]][];
        pieceY[index] = new short[partCount[index]][];
        pieceSrcX[index] = new short[partCount[index]][];
        pieceSrcY[index] = new short[partCount[index]][];
        pieceFlip[index] = new boolean[partCount[index]][];

        for (int p = 0; p < partCount[index]; p++) {
            // Each part record begins with a 32-byte block that is not read.
            dataPos += 32; // skip 32-byte part header

            partTileX[index][p] = readShort();
            partTileY[index][p] = readShort();
            partX[index][p] = readInt();
            partY[index][p] = readInt();
            // Parts use the same corner-pair encoding as frames: the stored clip and size values
            // are the second corner minus the first.
            partClipX[index][p] = readInt() - partX[index][p];
            partClipY[index][p] = readInt() - partY[index][p];
            partSrcX[index][p] = readInt();
            partSrcY[index][p] = readInt();
            partWidth[index][p] = readInt() - partSrcX[index][p];
            partHeight[index][p] = readInt() - partSrcY[index][p];
            partPieceCount[index][p] = readInt();

            pieceX[index][p] = new short[partPieceCount[index][p]];
            pieceY[index][p] = new short[partPieceCount[index][p]];
            pieceSrcX[index][p] = new short[partPieceCount[index][p]];
            pieceSrcY[index][p] = new short[partPieceCount[index][p]];
            pieceFlip[index][p] = new boolean[partPieceCount[index][p]];

            for (int pc = 0; pc < partPieceCount[index][p]; pc++) {
                // Each piece is four shorts. In paint, pieceX indexes the frame rectangles, and
                // pieceY and pieceSrcX give the piece's x and y offset within the part.
                pieceX[index][p][pc] = readShort();
                pieceY[index][p][pc] = readShort();
                pieceSrcX[index][p][pc] = readShort();
                pieceSrcY[index][p][pc] = readShort();

                // A negative pieceSrcY marks the piece as flipped. This depends on readShort
                // returning values of 0x8000 and above as negative.
                if (pieceSrcY[index][p][pc] < 0) {
                    pieceFlip[index][p][pc] = true;
                } else {
                    pieceFlip[index][p][pc] = false;
                }
            }
        }

        actionCount[index] = readInt();
        actionTypes[index] = new int[actionCount[index]];
        actionFrameCounts[index] = new int[actionCount[index]];
        actionFrames[index] = new short[actionCount[index]][];
        actionDurations[index] = new byte[actionCount[index]];

        for (int a = 0; a < actionCount[index]; a++) {
            actionTypes[index][a] = actionIndex(readString());
            // Durations are halved with a floor of 1: 7 becomes 3, and 0, 1 or a negative value
            // become 1. The result is stored as a byte, so only file values up to 255 stay
            // positive (255 becomes 127, 256 becomes -128).
            actionDurations[index][a] = (byte) Math.max(1, readShort() * 50 / 100);
            actionFrameCounts[index][a] = readInt();
            actionFrames[index][a] = new short[actionFrameCounts[index][a]];
            // Frame entries are part indices, and paint and the get accessors index the part
            // arrays with them.
            for (int k = 0; k < actionFrameCounts[index][a]; k++) {
                actionFrames[index][a][k] = readShort();
            }
        }
    }

    /**
     * Linear search over the ids given to the constructor. An unknown id logs an error and returns
     * 0, the first sprite.
     */
    public int typeIndex(short typeId) {
        int idx = 0;
        while (typeId != typeKeys[idx]) {
            idx++;
            if (idx == spriteCount) {
                System.out.println("Type Error:" + typeId + " not found!");
                return 0;
            }
        }
        return idx;
    }

    /**
     * Returns the position of actionType among this sprite's actions, or 0 when the sprite lacks
     * it. actionType must be a valid ACTION_NAMES index for the error message.
     */
    public int findActionIndex(int typeIdx, int actionType) {
        int idx = 0;
        while (actionType != actionTypes[typeIdx][idx]) {
            idx++;
            if (idx == actionCount[typeIdx]) {
                System.out.println(GameConstants.ACTION_NAMES[actionType] + " not found in " + typeName(typeKeys[typeIdx]));
                return 0;
            }
        }
        return idx;
    }

    /**
     * The value was already halved and clamped to at least 1 at load time.
     */
    public short getDuration(int spriteIdx, int actionIdx) {
        return (short) actionDurations[spriteIdx][actionIdx];
    }

    public int getFrameCount(int spriteIdx, int actionIdx) {
        return actionFrameCounts[spriteIdx][actionIdx];
    }

    /**
     * frameIdx is not range-checked here, so it must be below getFrameCount for the same sprite
     * and action.
     */
    public int getPartX(int spriteIdx, int actionIdx, int frameIdx) {
        return partSrcX[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getPartY(int spriteIdx, int actionIdx, int frameIdx) {
        return partSrcY[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getPartWidth(int spriteIdx, int actionIdx, int frameIdx) {
        return partWidth[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getPartHeight(int spriteIdx, int actionIdx, int frameIdx) {
        return partHeight[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getPieceX(int spriteIdx, int actionIdx, int frameIdx) {
        return partX[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getPieceY(int spriteIdx, int actionIdx, int frameIdx) {
        return partY[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getPieceSrcX(int spriteIdx, int actionIdx, int frameIdx) {
        return partClipX[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getPieceSrcY(int spriteIdx, int actionIdx, int frameIdx) {
        return partClipY[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    /**
     * Draws one animation frame offset by x, y. An out-of-range frameIdx is logged and replaced by
     * 0 instead of throwing.
     */
    public void paint(Graphics g, int x, int y, int spriteIdx, int actionIdx, int frameIdx) {
        if (frameIdx >= actionFrameCounts[spriteIdx][actionIdx]) {
            System.out.println("Action Frame Overflow:");
            System.out.println("type: " + typeName(typeKeys[spriteIdx]));
            System.out.println("action: " + GameConstants.ACTION_NAMES[actionTypes[spriteIdx][actionIdx]]);
            System.out.println("frame state: " + (frameIdx + 1) + "/" + actionFrameCounts[spriteIdx][actionIdx]);
            frameIdx = 0;
        }
        currentFrame = actionFrames[spriteIdx][actionIdx][frameIdx];
        // Each piece is drawn by clipping to its frame rectangle's size at the piece's screen
        // position. The whole image is then drawn shifted back by the rectangle's offset, so only
        // that region shows. The clip is left on the last piece, so callers must reset it before
        // unrelated drawing.
        for (int p = 0; p < partPieceCount[spriteIdx][currentFrame]; p++) {
            currentPart = pieceX[spriteIdx][currentFrame][p];
            g.setClip(x + partTileX[spriteIdx][currentFrame] + pieceY[spriteIdx][currentFrame][p],
                      y + partTileY[spriteIdx][currentFrame] + pieceSrcX[spriteIdx][currentFrame][p],
                      clipWidth[spriteIdx][currentPart],
                      clipHeight[spriteIdx][currentPart]);
            // The anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(images[imageIndex[spriteIdx]],
                        x + partTileX[spriteIdx][currentFrame] + pieceY[spriteIdx][currentFrame][p] - frameOffsetX[spriteIdx][currentPart],
                        y + partTileY[spriteIdx][currentFrame] + pieceSrcX[spriteIdx][currentFrame][p] - frameOffsetY[spriteIdx][currentPart],
                        20);
        }
    }
}
