/*
 * Loads animation data for a list of sprite type ids and draws frames from it. The constructor
 * maps each id to a name through GameConstants, reads name.anj whole into a byte buffer, and has
 * loadSprite parse it into per-sprite arrays. These hold image rectangles, parts with hit and
 * bounding boxes made of pieces, and actions that list part indices with a duration. Each distinct
 * image named by the files is then loaded once through RspImageLoader. Callers turn a type id into
 * a sprite index with typeIndex and an action type into an action index with findActionIndex, then
 * query boxes or call paint with a frame index.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLibrary {

    /**
     * One Image per distinct image name; sprites reach theirs through imageIndex, so several
     * sprites can share one Image.
     */
    private Image[] images;

    /**
     * Copy of the constructor's type ids; a position here is the sprite index used by every other
     * per-sprite array.
     */
    private short[] typeKeys;
    private int spriteCount;
    private int imageCount;

    private String[] actionNames;
    private String[] imageNames;
    private int[] imageIndex;
    private int[] rectCount;
    /**
     * Per sprite, the source rectangles inside its image as position and size; pieces refer to
     * them by index.
     */
    private int[][] rectX;
    private int[][] rectY;
    private int[][] rectWidth;
    private int[][] rectHeight;
    /**
     * Parts are what a frame draws: each entry of actionFrames is a part index, and paint and the
     * box getters look the part up by it.
     */
    private int[] partCount;
    private int[][] hitX;
    private int[][] hitY;
    private int[][] hitWidth;
    private int[][] hitHeight;
    private int[][] boxX;
    private int[][] boxY;
    private int[][] boxWidth;
    private int[][] boxHeight;
    private short[][] partOffsetX;
    private short[][] partOffsetY;
    private int[][] partPieceCount;
    private short[][][] pieceRect;
    private short[][][] pieceX;
    private short[][][] pieceY;
    private short[][][] pieceFlags;
    private boolean[][][] pieceFlip;
    private int[] actionCount;
    private int[][] actionTypes;
    private int[][] actionFrameCounts;
    private short[][][] actionFrames;
    private byte[][] actionDurations;

    /**
     * Parsing state used only inside the constructor loop: the stream, the whole current .anj file
     * and the read cursor into it.
     */
    private InputStream input;
    private int fileLength;
    private byte[] fileData;
    private int dataPos;
    private String currentName;
    private String currentImageName;
    private int currentPart;
    private int currentRect;

    /**
     * Scratch values for the memory figures printed while loading.
     */
    private long memoryBefore;
    private long memoryTotal;
    private Runtime runtime = Runtime.getRuntime();

    RspImageLoader rspLoader;

    /**
     * size must not exceed typeIds.length. imageNames has one slot per sprite, which is enough
     * because each sprite file names exactly one image, so at most size distinct names can appear.
     */
    public SpriteLibrary(int size, short[] typeIds) {

        // Each gc and freeMemory pair brackets an allocation to measure it; the figures are
        // printed and nothing depends on them.
        runtime.gc();
        memoryTotal = runtime.freeMemory();

        spriteCount = size;
        typeKeys = new short[size];
        for (int i = 0; i < spriteCount; i++) {
            typeKeys[i] = typeIds[i];
        }

        imageCount = 0;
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
                // The file is opened twice: the first pass only counts bytes to learn the length
                // for the buffer, and the second stream fills it.
                input = getClass().getResourceAsStream(currentName + ".anj");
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

            // Each sprite's parse starts at the beginning of its own buffer.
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
        // Images are loaded only after every file is parsed, because imageCount and imageNames are
        // complete only then.
        rspLoader = new RspImageLoader();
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
        // Sprites now refer to images by index, so the names are no longer kept.
        imageNames = null;
    }

    /**
     * Drops every array reference so the data can be collected; after this, each getter, typeIndex
     * and paint reach a null array and throw NullPointerException.
     */
    public void clearArrays() {

        images = null;
        typeKeys = null;
        actionNames = null;
        imageNames = null;
        imageIndex = null;
        rectCount = null;
        rectX = null;
        rectY = null;
        rectWidth = null;
        rectHeight = null;
        partCount = null;
        hitX = null;
        hitY = null;
        hitWidth = null;
        hitHeight = null;
        boxY = null;
        boxX = null;
        boxWidth = null;
        boxHeight = null;
        partOffsetX = null;
        partOffsetY = null;
        partPieceCount = null;
        pieceRect = null;
        pieceX = null;
        pieceY = null;
        pieceFlip = null;
        pieceFlags = null;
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
        // Because + binds tighter than &, each byte becomes 0 to 255 before shifting. Bytes 0x34
        // then 0x12 give 0x1234, while 0xff then 0xff give 65535, which the cast turns into -1.
        return (short) ((fileData[dataPos++] + 256 & 0xff) + ((fileData[dataPos++] + 256 & 0xff) << 8));
    }

    // Little-endian 32-bit value
    private int readInt() {
        // Bytes 01 00 00 00 give 1; the fourth byte lands in the sign bit, so 0x80000000 and above
        // come out negative.
        return ((fileData[dataPos++] + 256) & 0xff)
                + (((fileData[dataPos++] + 256) & 0xff) << 8)
                + (((fileData[dataPos++] + 256) & 0xff) << 16)
                + (((fileData[dataPos++] + 256) & 0xff) << 24);
    }

    // Reads a zero-terminated string stored in a fixed 32-byte field
    private String readString() {
        // When a zero byte is found at position i, i + 1 bytes have been read and 31 - i more are
        // skipped, so the cursor always advances 32. For example, "hero" then a zero gives i = 4,
        // reads 5 bytes and skips 27. With no zero byte, all 32 bytes become the string.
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
     * Linear search of FRAME_IDS that returns the name at the same position, or logs and returns
     * null for an unknown id. For example, id 52 is at position 13 and gives "s".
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
     * Returns the name's position in ACTION_NAMES, for example 3 for "jump"; an unknown name is
     * logged and yields 0.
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

    /**
     * Allocates only the outer level of each table; loadSprite creates a sprite's inner arrays
     * once it has read their counts.
     */
    private void allocateArrays(int sprites) {
        actionNames     = new String[sprites];
        imageIndex      = new int[sprites];
        imageNames      = new String[sprites];
        rectCount       = new int[sprites];
        rectX           = new int[sprites][];
        rectY           = new int[sprites][];
        rectWidth       = new int[sprites][];
        rectHeight      = new int[sprites][];
        partCount       = new int[sprites];
        hitX            = new int[sprites][];
        hitY            = new int[sprites][];
        hitWidth        = new int[sprites][];
        hitHeight       = new int[sprites][];
        boxX            = new int[sprites][];
        boxY            = new int[sprites][];
        boxWidth        = new int[sprites][];
        boxHeight       = new int[sprites][];
        partOffsetX     = new short[sprites][];
        partOffsetY     = new short[sprites][];
        partPieceCount  = new int[sprites][];
        pieceRect       = new short[sprites][][];
        pieceX          = new short[sprites][][];
        pieceY          = new short[sprites][][];
        pieceFlags      = new short[sprites][][];
        pieceFlip       = new boolean[sprites][][];
        actionCount     = new int[sprites];
        actionTypes     = new int[sprites][];
        actionFrameCounts = new int[sprites][];
        actionFrames    = new short[sprites][][];
        actionDurations = new byte[sprites][];
    }





    /**
     * Reads one sprite in this fixed order, with no tags: two 32-byte strings, 4 skipped bytes,
     * the rectangle count and rectangles, the part count and parts, and the action count and
     * actions. Numbers are little-endian, so any change to the read order misaligns everything
     * after it.
     */
    private void loadSprite(int index) {

        actionNames[index] = readString();
        currentImageName = readString();

        imageIndex[index] = 0;
        // Looks the image name up among the names seen so far. A new name is appended, takes the
        // next index and grows imageCount. For example, with names "x" and "y" stored, a sprite
        // naming "y" gets index 1, while one naming "z" gets index 2 and makes imageCount 3.
        if (imageCount != 0) {
            while (!currentImageName.equals(imageNames[imageIndex[index]])) {
                imageIndex[index]++;
                if (imageIndex[index] == imageCount) {
                    break;
                }
            }
            if (imageIndex[index] == imageCount) {
                imageNames[imageIndex[index]] = currentImageName;
                imageCount++;
            }
        } else {
            imageNames[0] = currentImageName;
            imageCount++;
        }
        dataPos += 4; // skip 4 unused bytes

        rectCount[index] = readInt();
        rectX[index] = new int[rectCount[index]];
        rectY[index] = new int[rectCount[index]];
        rectWidth[index] = new int[rectCount[index]];
        rectHeight[index] = new int[rectCount[index]];

        // Each rectangle stores left, top, right and bottom, and width and height are kept as
        // differences. For example, 10, 4, 26, 20 gives a 16 by 16 rectangle at 10, 4.
        for (int f = 0; f < rectCount[index]; f++) {
            rectX[index][f] = readInt();
            rectY[index][f] = readInt();
            rectWidth[index][f] = readInt() - rectX[index][f];
            rectHeight[index][f] = readInt() - rectY[index][f];
        }

        // Each part holds a 32-byte header that is skipped, a draw offset as two shorts, a hit box
        // and a bounding box as four ints each, and a piece count followed by that many pieces.
        partCount[index] = readInt();
        partOffsetX[index] = new short[partCount[index]];
        partOffsetY[index] = new short[partCount[index]];
        hitX[index] = new int[partCount[index]];
        hitY[index] = new int[partCount[index]];
        hitWidth[index] = new int[partCount[index]];
        hitHeight[index] = new int[partCount[index]];
        boxX[index] = new int[partCount[index]];
        boxY[index] = new int[partCount[index]];
        boxWidth[index] = new int[partCount[index]];
        boxHeight[index] = new int[partCount[index]];
        partPieceCount[index] = new int[partCount[index]];
        pieceRect[index] = new short[partCount[index]][];
        pieceX[index] = new short[partCount[index]][];
        pieceY[index] = new short[partCount[index]][];
        pieceFlags[index] = new short[partCount[index]][];
        pieceFlip[index] = new boolean[partCount[index]][];

        for (int p = 0; p < partCount[index]; p++) {
            dataPos += 32; // skip 32-byte part header

            partOffsetX[index][p] = readShort();
            partOffsetY[index][p] = readShort();
            hitX[index][p] = readInt();
            hitY[index][p] = readInt();
            // As with the rectangles, the stored right and bottom edges become width and height by
            // subtraction.
            hitWidth[index][p] = readInt() - hitX[index][p];
            hitHeight[index][p] = readInt() - hitY[index][p];
            boxX[index][p] = readInt();
            boxY[index][p] = readInt();
            boxWidth[index][p] = readInt() - boxX[index][p];
            boxHeight[index][p] = readInt() - boxY[index][p];
            partPieceCount[index][p] = readInt();

            pieceRect[index][p] = new short[partPieceCount[index][p]];
            pieceX[index][p] = new short[partPieceCount[index][p]];
            pieceY[index][p] = new short[partPieceCount[index][p]];
            pieceFlags[index][p] = new short[partPieceCount[index][p]];
            pieceFlip[index][p] = new boolean[partPieceCount[index][p]];

            for (int pc = 0; pc < partPieceCount[index][p]; pc++) {
                // Each piece is four shorts. In paint, pieceRect indexes the image rectangles, and
                // pieceX and pieceY give the piece's x and y offset within the part.
                pieceRect[index][p][pc] = readShort();
                pieceX[index][p][pc] = readShort();
                pieceY[index][p][pc] = readShort();
                pieceFlags[index][p][pc] = readShort();

                // A negative flags value marks the piece as flipped. This depends on readShort
                // returning values of 0x8000 and above as negative.
                if (pieceFlags[index][p][pc] < 0) {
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
            // The stored value is halved with integer division and raised to at least 1. A stored
            // 7 gives 3, while 1 gives 0 and a negative value gives less than 1, and both become
            // 1. A stored 256 or more gives over 127, which wraps when cast to byte.
            actionDurations[index][a] = (byte) Math.max(1, readShort() * 50 / 100);
            // The frame list that follows holds part indices, which paint and the box getters
            // resolve.
            actionFrameCounts[index][a] = readInt();
            actionFrames[index][a] = new short[actionFrameCounts[index][a]];
            for (int k = 0; k < actionFrameCounts[index][a]; k++) {
                actionFrames[index][a][k] = readShort();
            }
        }
    }

    /**
     * An unknown id is logged and gives 0, so the caller then works with the first sprite's data.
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
     * actionType is a position in ACTION_NAMES, the same number actionIndex stored. The result is
     * the first of this sprite's actions with that type, or 0 with a message when none matches.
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

    public short getDuration(int spriteIdx, int actionIdx) {
        return actionDurations[spriteIdx][actionIdx];
    }

    public int getFrameCount(int spriteIdx, int actionIdx) {
        return actionFrameCounts[spriteIdx][actionIdx];
    }

    /**
     * The box and hit getters map the frame to its part through actionFrames, then read that
     * part's values. Unlike paint, they do not fall back to frame 0, so frameIdx must be below
     * getFrameCount.
     */
    public int getBoxX(int spriteIdx, int actionIdx, int frameIdx) {
        return boxX[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getBoxY(int spriteIdx, int actionIdx, int frameIdx) {
        return boxY[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getBoxWidth(int spriteIdx, int actionIdx, int frameIdx) {
        return boxWidth[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getBoxHeight(int spriteIdx, int actionIdx, int frameIdx) {
        return boxHeight[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getHitX(int spriteIdx, int actionIdx, int frameIdx) {
        return hitX[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getHitY(int spriteIdx, int actionIdx, int frameIdx) {
        return hitY[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getHitWidth(int spriteIdx, int actionIdx, int frameIdx) {
        return hitWidth[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    public int getHitHeight(int spriteIdx, int actionIdx, int frameIdx) {
        return hitHeight[spriteIdx][actionFrames[spriteIdx][actionIdx][frameIdx]];
    }

    /**
     * An out-of-range frame index is logged and replaced by frame 0 rather than failing.
     */
    public void paint(Graphics g, int x, int y, int spriteIdx, int actionIdx, int frameIdx) {
        if (frameIdx >= actionFrameCounts[spriteIdx][actionIdx]) {
            System.out.println("Action Frame Overflow:");
            System.out.println("type: " + typeName(typeKeys[spriteIdx]));
            System.out.println("action: " + GameConstants.ACTION_NAMES[actionTypes[spriteIdx][actionIdx]]);
            System.out.println("frame state: " + (frameIdx + 1) + "/" + actionFrameCounts[spriteIdx][actionIdx]);
            frameIdx = 0;
        }
        currentPart = actionFrames[spriteIdx][actionIdx][frameIdx];
        // Each piece is drawn by clipping to its on-screen rectangle and drawing the whole image
        // shifted back by the rectangle's origin, so only that rectangle shows. For example,
        // position 50, part offset 2, piece offset 3 and a rectangle at image x 16 with width 8
        // give a clip from 55 to 62. The image is then drawn at 39, which puts image column 16 at
        // 55.
        for (int p = 0; p < partPieceCount[spriteIdx][currentPart]; p++) {
            currentRect = pieceRect[spriteIdx][currentPart][p];
            // The Graphics object keeps this clip after paint returns, set to the last piece
            // drawn.
            g.setClip(x + partOffsetX[spriteIdx][currentPart] + pieceX[spriteIdx][currentPart][p],
                      y + partOffsetY[spriteIdx][currentPart] + pieceY[spriteIdx][currentPart][p],
                      rectWidth[spriteIdx][currentRect],
                      rectHeight[spriteIdx][currentRect]);
            g.drawImage(images[imageIndex[spriteIdx]],
                        x + partOffsetX[spriteIdx][currentPart] + pieceX[spriteIdx][currentPart][p] - rectX[spriteIdx][currentRect],
                        y + partOffsetY[spriteIdx][currentPart] + pieceY[spriteIdx][currentPart][p] - rectY[spriteIdx][currentRect],
                        Graphics.TOP | Graphics.LEFT);
        }
    }
}
