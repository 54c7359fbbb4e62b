/*
 * Loads and caches PNG images, queues draw commands for each frame, and runs a list of animated
 * entries that feed that queue. Images are fetched lazily by their index into IMAGE_NAMES. Map
 * images live in five groups reached by id / 100, and one palette-recolored background image is
 * reached through negative ids. The add methods write one command into a ring of 800
 * parallel-array slots and record the slot in queueIndices; drawEntry later paints a slot
 * according to its type, with drawSprite handling clipping, anchors and flips. Animated entries
 * are short[8] records kept in a Vector and keyed by ids from pushEntry; tickAll advances or
 * removes each one and queues the current frame's parts as sprite commands.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager {

    /**
     * One shared generator that any class can use.
     */
    public static Random random = new Random();
    /**
     * Divisor that splits a map image id into group and offset, so ids 100 and up select map
     * groups in drawSprite.
     */
    public static final int MAP_GROUP_SIZE = 100;
    /**
     * Position in this array equals the matching IMG_ constant, and each name resolves to
     * /images/<name>.png. Changing the order shifts every image id.
     */
    public static final String[] IMAGE_NAMES = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "90", "91", "92", "93", "94", "95", "96", "bc", "chessboard", "chessman0", "chessman1", "chessman2", "chessman3", "chosspoint", "copyrim", "copysrim", "cp", "fl", "gamemode", "head", "headrim", "helpword", "load", "loadbg", "loadrim", "loadword", "logo1", "logo11", "logo12", "logo13", "logo14", "logo2", "logo3", "logo4", "logo5", "logo6", "logo7", "logo9", "logobg", "menubg", "menustr", "menuword", "minus", "moderim", "modeword", "monternet", "name", "num", "petal", "point", "point1", "powereft", "rim", "save", "saveword", "sbgrim", "setup", "setuprim", "setuprim2", "setupword", "setupword1", "sg", "siwanng", "sp", "start", "start1", "storyrim", "sureorback", "time", "timerim", "tm", "wait", "wfstr", "wordrim", "yesorno", "yesornorim", "yesornoword", "yrim"};
    public static final byte IMG_0 = 0;
    public static final byte IMG_1 = 1;
    public static final byte IMG_2 = 2;
    public static final byte IMG_3 = 3;
    public static final byte IMG_4 = 4;
    public static final byte IMG_5 = 5;
    public static final byte IMG_6 = 6;
    public static final byte IMG_7 = 7;
    public static final byte IMG_8 = 8;
    public static final byte IMG_9 = 9;
    public static final byte IMG_90 = 10;
    public static final byte IMG_91 = 11;
    public static final byte IMG_92 = 12;
    public static final byte IMG_93 = 13;
    public static final byte IMG_94 = 14;
    public static final byte IMG_95 = 15;
    public static final byte IMG_96 = 16;
    public static final byte IMG_BC = 17;
    public static final byte IMG_CHESSBOARD = 18;
    public static final byte IMG_CHESSMAN0 = 19;
    public static final byte IMG_CHESSMAN1 = 20;
    public static final byte IMG_CHESSMAN2 = 21;
    public static final byte IMG_CHESSMAN3 = 22;
    public static final byte IMG_CHOSSPOINT = 23;
    public static final byte IMG_COPYRIM = 24;
    public static final byte IMG_COPYSRIM = 25;
    public static final byte IMG_CP = 26;
    public static final byte IMG_FL = 27;
    public static final byte IMG_GAMEMODE = 28;
    public static final byte IMG_HEAD = 29;
    public static final byte IMG_HEADRIM = 30;
    public static final byte IMG_HELPWORD = 31;
    public static final byte IMG_LOAD = 32;
    public static final byte IMG_LOADBG = 33;
    public static final byte IMG_LOADRIM = 34;
    public static final byte IMG_LOADWORD = 35;
    public static final byte IMG_LOGO1 = 36;
    public static final byte IMG_LOGO11 = 37;
    public static final byte IMG_LOGO12 = 38;
    public static final byte IMG_LOGO13 = 39;
    public static final byte IMG_LOGO14 = 40;
    public static final byte IMG_LOGO2 = 41;
    public static final byte IMG_LOGO3 = 42;
    public static final byte IMG_LOGO4 = 43;
    public static final byte IMG_LOGO5 = 44;
    public static final byte IMG_LOGO6 = 45;
    public static final byte IMG_LOGO7 = 46;
    public static final byte IMG_LOGO9 = 47;
    public static final byte IMG_LOGOBG = 48;
    public static final byte IMG_MENUBG = 49;
    public static final byte IMG_MENUSTR = 50;
    public static final byte IMG_MENUWORD = 51;
    public static final byte IMG_MINUS = 52;
    public static final byte IMG_MODERIM = 53;
    public static final byte IMG_MODEWORD = 54;
    public static final byte IMG_MONTERNET = 55;
    public static final byte IMG_NAME = 56;
    public static final byte IMG_NUM = 57;
    public static final byte IMG_PETAL = 58;
    public static final byte IMG_POINT = 59;
    public static final byte IMG_POINT1 = 60;
    public static final byte IMG_POWEREFT = 61;
    public static final byte IMG_RIM = 62;
    public static final byte IMG_SAVE = 63;
    public static final byte IMG_SAVEWORD = 64;
    public static final byte IMG_SBGRIM = 65;
    public static final byte IMG_SETUP = 66;
    public static final byte IMG_SETUPRIM = 67;
    public static final byte IMG_SETUPRIM2 = 68;
    public static final byte IMG_SETUPWORD = 69;
    public static final byte IMG_SETUPWORD1 = 70;
    public static final byte IMG_SG = 71;
    public static final byte IMG_SIWANNG = 72;
    public static final byte IMG_SP = 73;
    public static final byte IMG_START = 74;
    public static final byte IMG_START1 = 75;
    public static final byte IMG_STORYRIM = 76;
    public static final byte IMG_SUREORBACK = 77;
    public static final byte IMG_TIME = 78;
    public static final byte IMG_TIMERIM = 79;
    public static final byte IMG_TM = 80;
    public static final byte IMG_WAIT = 81;
    public static final byte IMG_WFSTR = 82;
    public static final byte IMG_WORDRIM = 83;
    public static final byte IMG_YESORNO = 84;
    public static final byte IMG_YESORNORIM = 85;
    public static final byte IMG_YESORNOWORD = 86;
    public static final byte IMG_YRIM = 87;
    /**
     * MIDP anchor bit sets: LEFT is 4, TOP is 0x10, BOTTOM is 0x20 and HCENTER is 1, so 0x14 is
     * LEFT|TOP, 0x24 is LEFT|BOTTOM and 0x11 is HCENTER|TOP.
     */
    public static final int ANCHOR_LEFT_TOP = 0x14;
    public static final int ANCHOR_LEFT_BOTTOM = 0x24;
    public static final int ANCHOR_HCENTER_TOP = 0x11;
    public static final byte FLAG_1 = 1;
    public static final byte FLAG_2 = 2;
    public static final byte FLAG_4 = 4;
    public static final byte FLAG_8 = 8;
    /**
     * Lazy cache indexed like IMAGE_NAMES; a null slot means not loaded yet, or unloaded.
     */
    private static Image[] imageCache = new Image[IMAGE_NAMES.length];
    private static Image[] mapImageCache = new Image[IMAGE_NAMES.length];
    /**
     * Five groups of map images. getMapImage reads group id / 100 at offset id % 100, so valid map
     * ids run from 0 to 499.
     */
    private static Image[][] mapImageGroups = new Image[5][];
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte STATE_0 = 0;
    public static final byte STATE_1 = 1;
    public static final byte STATE_2 = 2;
    public static final byte STATE_3 = 3;
    public static final byte STATE_4 = 4;
    public static final byte STATE_5 = 5;
    /**
     * Size of the draw-command ring. The 801st command reuses slot 0 and overwrites the first
     * command's data.
     */
    public static final int MAX_ENTRIES = 800;
    static int nextSlot = 0;
    /**
     * Slot numbers in the order commands were added. Entries 0 to queueTail - 1 are the ones
     * filled so far.
     */
    public static int[] queueIndices = new int[MAX_ENTRIES];
    public static short queueTail = 0;
    /**
     * Parallel arrays: one slot index addresses a single draw command across all of them. A slot
     * keeps old values in fields its command type does not set.
     */
    static short[] srcX = new short[MAX_ENTRIES];
    static short[] srcY = new short[MAX_ENTRIES];
    static short[] srcWidth = new short[MAX_ENTRIES];
    static short[] srcHeight = new short[MAX_ENTRIES];
    static short[] posX = new short[MAX_ENTRIES];
    static short[] posY = new short[MAX_ENTRIES];
    static short[] width = new short[MAX_ENTRIES];
    static short[] height = new short[MAX_ENTRIES];
    static short[] arcWidth = new short[MAX_ENTRIES];
    static short[] arcHeight = new short[MAX_ENTRIES];
    static short[] duration = new short[MAX_ENTRIES];
    static short[] imageId = new short[MAX_ENTRIES];
    static int[] anchor = new int[MAX_ENTRIES];
    static byte[] transform = new byte[MAX_ENTRIES];
    static boolean[] filled = new boolean[MAX_ENTRIES];
    static int[] color = new int[MAX_ENTRIES];
    static String[] text = new String[MAX_ENTRIES];
    /**
     * Type that drawEntry switches on: 0 round rect, 1 rect, 2 arc, 3 line, 4 text, 5 sprite.
     */
    static byte[] entryType = new byte[MAX_ENTRIES];
    /**
     * Animated entries as short[8]: 0 x, 1 y, 2 frame counter or image id, 3 animation index
     * (negative for a single image), 4 mode, 5 repeat/delay, 6 link (orientation), 7 tag (passed
     * as duration).
     */
    static Vector entries = new Vector();
    /**
     * entryIds[i] is the id of entries[i], plus one extra trailing element that holds the next id
     * to hand out. That is why it is one longer than entries while non-empty.
     */
    static Vector entryIds = new Vector();
    /**
     * Set by the first successful getBackground call and reused after that, whatever index later
     * calls pass.
     */
    public static Image backgroundImage;

    /**
     * Loads on first request and caches the result. A failed load caches null, so the next call
     * tries again. imgName must be within 0 to 87.
     */
    public static Image getImage(int imgName) {
        Image result = imageCache[imgName];
        if (result == null) {
            imageCache[imgName] = loadImage(IMAGE_NAMES[imgName]);
            result = imageCache[imgName];
        }
        return result;
    }

    public static Image getMapImage(int imgName) {
        // Example: id 215 gives group 2 and offset 15.
        int groupIndex  = imgName / MAP_GROUP_SIZE;
        int offsetWithinGroup = imgName % MAP_GROUP_SIZE;
        return mapImageGroups[groupIndex][offsetWithinGroup];
    }

    /**
     * Replaces one whole group with the listed /images/map files. A file that fails to load leaves
     * a null in its slot. The method returns null, so callers read the images through getMapImage.
     */
    public static Image[] loadMapImages(String[] fileNames, int groupIndex) {
        // Dropping the old array first makes it unreachable before the new one is allocated.
        mapImageGroups[groupIndex] = null;
        mapImageGroups[groupIndex] = new Image[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            try {
                mapImageGroups[groupIndex][i] = Image.createImage("/images/map/" + fileNames[i] + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    public static Image createBlankImage(int w,int h){
        return  Image.createImage(w,h);
    }

    /**
     * Returns null when the resource is missing or unreadable, after printing the failing name.
     */
    public static Image loadImage(String imgName) {
        try {
            return Image.createImage("/images/" + imgName + ".png");
        } catch (Exception e) {
            System.out.println("imgName:"+ imgName);
            e.printStackTrace();
            return null;
        }
    }

    public static void unloadImage(int imgName) {
        imageCache[imgName] = null;
    }

    /**
     * Paints the whole screen.
     */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, ChessCanvas.SCREEN_WIDTH, ChessCanvas.SCREEN_HEIGHT);
    }

    /**
     * Cuts each {x, y, w, h} region out of the cached source into a new map group. The source is
     * then dropped from the cache, leaving only the slices. Byte regions limit each value to
     * -128..127; larger sheets need the short version below.
     */
    public static void sliceImagesFromBytes(int imgName, byte[][] regions, int groupIndex ) {
        mapImageGroups[groupIndex] = new Image[regions.length];
        for (int i = 0; i < regions.length; i++) {
            // Transform 0 copies the region unrotated.
            mapImageGroups[groupIndex][i] = Image.createImage(getImage(imgName), regions[i][0], regions[i][1], regions[i][2], regions[i][3], 0);
        }
        unloadImage(imgName);
    }

    /**
     * Same slicing as the byte version, with short regions so coordinates and sizes can pass 127.
     */
    public static void sliceImagesFromShorts(int imgName, short[][] regions, int groupIndex) {
        mapImageGroups[groupIndex] = new Image[regions.length];

        for (int i = 0; i < regions.length; i++) {
            mapImageGroups[groupIndex][i] = Image.createImage(getImage(imgName), regions[i][0], regions[i][1], regions[i][2], regions[i][3], 0);
        }
        unloadImage(imgName);
    }

    /**
     * Clears every image cache slot whose index is not listed; the listed images stay loaded. An
     * empty list unloads everything.
     */
    public static void unloadImagesExcept(int[] keepIndices) {
        for (int i = 0; i < imageCache.length; i++) {
            boolean shouldUnload = true;
            for (int j = 0; j < keepIndices.length; j++) {
                if (keepIndices[j] == i) {
                    shouldUnload = false;
                    break;
                }
            }
            if (shouldUnload) {
                unloadImage(i);
            }
        }
    }

    /**
     * keepIndices holds group numbers 0 to 4 here, not image ids. Every group not listed is set to
     * null.
     */
    public static void unloadMapImagesExcept(int[] keepIndices) {
        for (int i = 0; i < mapImageGroups.length; i++) {
            boolean shouldUnload = true;
            for (int j = 0; j < keepIndices.length; j++) {
                if (keepIndices[j] == i) {
                    shouldUnload = false;
                    break;
                }
            }
            if (shouldUnload) {
                mapImageGroups[i] = null;
            }
        }
    }

    /**
     * Adds no bounds check. flag becomes the entry type; drawEntry paints text only for type 4.
     */
    public static void addText(byte flag, String content, int x, int y, int anchor, int color, int duration) {
        text[nextSlot] = content;
        entryType[nextSlot] = flag;
        posX[nextSlot] = (short) x;
        posY[nextSlot] = (short) y;
        SpriteManager.anchor[nextSlot] = anchor;
        SpriteManager.color[nextSlot] = color;
        SpriteManager.duration[nextSlot] = (short) duration;
        advanceSlot();
    }

    /**
     * The stored anchor decides, in drawEntry, whether y is the top edge (0x14) or the bottom edge
     * (any other value).
     */
    public static void addRect(byte flag, int x, int y, int w, int h, boolean isFill, int anchor, int color, int duration) {
        if (inBounds(x, y, w, h, anchor)) {
            entryType[nextSlot] = flag;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            width[nextSlot] = (short) w;
            height[nextSlot] = (short) h;
            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.color[nextSlot] = color;
            filled[nextSlot] = isFill;
            SpriteManager.duration[nextSlot] = (short) duration;
            advanceSlot();
        }
    }

    /**
     * The arc argument goes into the anchor slot, which drawEntry reads to choose the top edge or
     * the bottom edge.
     */
    public static void addShapeFilled(byte flag, int x, int y, int w, int h, int arc, int color, int duration) {
        if (inBounds(x, y, w, h, arc)) {
            entryType[nextSlot] = flag;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            width[nextSlot] = (short) w;
            height[nextSlot] = (short) h;
            SpriteManager.anchor[nextSlot] = arc;
            SpriteManager.color[nextSlot] = color;
            SpriteManager.duration[nextSlot] = (short) duration;
            advanceSlot();
        }
    }

    /**
     * arcW and arcH land in arcWidth/arcHeight. Type 0 uses them as corner arc sizes and type 2 as
     * start angle and arc angle. arc goes into the anchor slot.
     */
    public static void addShape(byte flag, int x, int y, int w, int h, int arcW, int arcH, boolean isFill, int arc, int color, int duration) {
        if (inBounds(x, y, w, h, arc)) {
            entryType[nextSlot] = flag;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            width[nextSlot] = (short) w;
            height[nextSlot] = (short) h;
            arcWidth[nextSlot] = (short) arcW;
            arcHeight[nextSlot] = (short) arcH;
            filled[nextSlot] = isFill;
            SpriteManager.anchor[nextSlot] = arc;
            SpriteManager.color[nextSlot] = color;
            SpriteManager.duration[nextSlot] = (short) duration;
            advanceSlot();
        }
    }

    public static void addSprite(int imgName, int x, int y, int anchor, byte transform, int duration) {
        // A negative id stands for the background image. -1 - imgName maps it back to an
        // IMAGE_NAMES index, so -1 becomes 0, and the cached image at that index supplies the
        // size. The negative id itself is stored, so drawSprite later routes it to getBackground.
        if (inBounds(x, y, getImage(imgName < 0 ? -1 - imgName : imgName).getWidth(), getImage(imgName < 0 ? -1 - imgName : imgName).getHeight(), anchor)) {
            imageId[nextSlot] = (short) imgName;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            // Uncropped sprite: the source region is the whole image.
            srcX[nextSlot] = 0;
            srcY[nextSlot] = 0;
            srcWidth[nextSlot] = (short) getImage(imgName < 0 ? -1 - imgName : imgName).getWidth();
            srcHeight[nextSlot] = (short) getImage(imgName < 0 ? -1 - imgName : imgName).getHeight();
            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.transform[nextSlot] = transform;
            SpriteManager.duration[nextSlot] = (short) duration;
            // Type 5 makes drawEntry call drawSprite for this slot.
            entryType[nextSlot] = 5;
            advanceSlot();
        }
    }

    /**
     * Crops the image to the given source rectangle, which drawSprite draws with its top-left at
     * the anchored point.
     */
    public static void addSpriteClipped(int imgName, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor, byte transform, int duration) {
        if (inBounds(x, y, clipWidth, clipHeight, anchor)) {
            imageId[nextSlot] = (short) imgName;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            srcX[nextSlot] = (short) clipX;
            srcY[nextSlot] = (short) clipY;
            srcWidth[nextSlot] = (short) clipWidth;
            srcHeight[nextSlot] = (short) clipHeight;
            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.transform[nextSlot] = transform;
            SpriteManager.duration[nextSlot] = (short) duration;
            entryType[nextSlot] = 5;
            advanceSlot();
        }
    }

    /**
     * layout is {srcX, srcY, width, height}; byte values cap each at 127.
     */
    public static void addSpriteFromBytes(int imgName, int x, int y, byte[] layout, int anchor, byte transform, int duration) {
        if (inBounds(x, y, layout[2], layout[3], anchor)) {
            imageId[nextSlot] = (short) imgName;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            srcX[nextSlot] = (short) layout[0];
            srcY[nextSlot] = (short) layout[1];
            srcWidth[nextSlot] = (short) layout[2];
            srcHeight[nextSlot] = (short) layout[3];
            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.transform[nextSlot] = transform;
            SpriteManager.duration[nextSlot] = (short) duration;
            entryType[nextSlot] = 5;
            advanceSlot();
        }
    }
    
    /**
     * Same as the byte version, with short layout values; playFrame uses this one for animation
     * parts.
     */
    public static void addSpriteFromShorts(int imgName, int x, int y, short[] layout, int anchor, byte transform, int duration) {
        if (inBounds(x, y, layout[2], layout[3], anchor)) {
            imageId[nextSlot] = (short) imgName;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            srcX[nextSlot] = layout[0];
            srcY[nextSlot] = layout[1];
            srcWidth[nextSlot] = layout[2];
            srcHeight[nextSlot] = layout[3];
            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.transform[nextSlot] = transform;
            SpriteManager.duration[nextSlot] = (short) duration;
            entryType[nextSlot] = 5;
            advanceSlot();
        }
    }

    /**
     * int layout values are cast to short, so values outside the short range wrap.
     */
    public static void addSpriteFromInts(int imgName, int x, int y, int[] layout, int anchor, byte transform, int duration) {
        if (inBounds(x, y, layout[2], layout[3], anchor)) {
            imageId[nextSlot] = (short) imgName;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            srcX[nextSlot] = (short) layout[0];
            srcY[nextSlot] = (short) layout[1];
            srcWidth[nextSlot] = (short) layout[2];
            srcHeight[nextSlot] = (short) layout[3];
            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.transform[nextSlot] = transform;
            SpriteManager.duration[nextSlot] = (short) duration;
            entryType[nextSlot] = 5;
            advanceSlot();
        }
    }

    /**
     * Queues seven commands. Six are outline copies in outlineColor at offsets (+1,0), (-1,0),
     * (+1,+1), (-1,-1), (+1,-1) and (-1,+1). The main text comes last at (x, y) in color, so it
     * sits on top when slots are drawn in order.
     */
    public static void addOutlinedText(byte flag, String content, int x, int y, int anchor, int outlineColor, int color, int duration) {
        text[nextSlot] = content;
        entryType[nextSlot] = flag;
        posX[nextSlot] = (short) (x + 1);
        posY[nextSlot] = (short) (y);
        SpriteManager.anchor[nextSlot] = anchor;
        SpriteManager.color[nextSlot] = outlineColor;
        SpriteManager.duration[nextSlot] = (short) duration;
        advanceSlot();
        text[nextSlot] = content;
        entryType[nextSlot] = flag;
        posX[nextSlot] = (short) (x - 1);
        posY[nextSlot] = (short) (y);
        SpriteManager.anchor[nextSlot] = anchor;
        SpriteManager.color[nextSlot] = outlineColor;
        SpriteManager.duration[nextSlot] = (short) duration;
        advanceSlot();
        text[nextSlot] = content;
        entryType[nextSlot] = flag;
        posX[nextSlot] = (short) (x + 1);
        posY[nextSlot] = (short) (y + 1);
        SpriteManager.anchor[nextSlot] = anchor;
        SpriteManager.color[nextSlot] = outlineColor;
        SpriteManager.duration[nextSlot] = (short) duration;
        advanceSlot();
        text[nextSlot] = content;
        entryType[nextSlot] = flag;
        posX[nextSlot] = (short) (x - 1);
        posY[nextSlot] = (short) (y - 1);
        SpriteManager.anchor[nextSlot] = anchor;
        SpriteManager.color[nextSlot] = outlineColor;
        SpriteManager.duration[nextSlot] = (short) duration;
        advanceSlot();
        text[nextSlot] = content;
        entryType[nextSlot] = flag;
        posX[nextSlot] = (short) (x + 1);
        posY[nextSlot] = (short) (y - 1);
        SpriteManager.anchor[nextSlot] = anchor;
        SpriteManager.color[nextSlot] = outlineColor;
        SpriteManager.duration[nextSlot] = (short) duration;
        advanceSlot();
        text[nextSlot] = content;
        entryType[nextSlot] = flag;
        posX[nextSlot] = (short) (x - 1);
        posY[nextSlot] = (short) (y + 1);
        SpriteManager.anchor[nextSlot] = anchor;
        SpriteManager.color[nextSlot] = outlineColor;
        SpriteManager.duration[nextSlot] = (short) duration;
        advanceSlot();
        text[nextSlot] = content;
        entryType[nextSlot] = flag;
        posX[nextSlot] = (short) (x);
        posY[nextSlot] = (short) (y);
        SpriteManager.anchor[nextSlot] = anchor;
        SpriteManager.color[nextSlot] = color;
        SpriteManager.duration[nextSlot] = (short) duration;
        advanceSlot();
    }

    /**
     * Chooses the image by id range: negative ids give the background image (-1 - id, so -3
     * becomes 2), ids 100 and up give map groups, and the rest come from the image cache. It then
     * clips to the source rectangle and offsets the whole image so only that region shows at the
     * anchored point. Unlike the text and shape paths, x and y are not shifted by the canvas
     * offset.
     */
    public static void drawSprite(Graphics g, int imgName, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor, int transform) {
        Image sprite;
        if (imgName < 0) {
            sprite = getBackground(-1 - imgName, true);
        } else if (imgName >= SpriteManager.MAP_GROUP_SIZE) {
            sprite = getMapImage(imgName);
        } else {
            sprite = getImage(imgName);
        }

        // 0x9999 means no DirectGraphics manipulation is needed
        int manipulation = 0x9999;
        // Transform 1 flips horizontally (Nokia FLIP_HORIZONTAL 0x2000), 2 flips vertically
        // (0x4000), and 3 rotates by 180 (0xB4). Other values draw unflipped.
        switch (transform) {
            case 0:
                manipulation = 0x9999;
                break;
            case 1:
                manipulation = 0x2000;
                // Flipping mirrors the source region. Example: width 100, clipX 10, clipWidth 20
                // gives a clipX of 70 in the flipped image.
                clipX = sprite.getWidth() - (clipX + clipWidth);
                break;
            case 2:
                manipulation = 0x4000;
                clipY = sprite.getHeight() - (clipY + clipHeight);
                break;
            case 3:
                manipulation = 0xB4;
                clipX = sprite.getWidth() - (clipX + clipWidth);
                clipY = sprite.getHeight() - (clipY + clipHeight);
                break;
        }

        if (manipulation != 0x9999) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            // Each case clips the screen rectangle for the anchor, then draws the whole image
            // top-left aligned (4|0x10) so that the clip region lines up with it. Anchor 0x18 is
            // handled only in the unflipped branch below.
            switch (anchor) {
                case 0x11:
                    // >>> 1 halves the width to center horizontally. Example: x 60 and width 20
                    // give a clip starting at 50.
                    g.setClip(x - (clipWidth >>> 1), y, clipWidth, clipHeight);
                    directGraphics.drawImage(sprite, x - clipX - (clipWidth >>> 1), y - clipY, 4 | 0x10, manipulation);
                    break;
                case 0x14:
                    g.setClip(x, y, clipWidth, clipHeight);
                    directGraphics.drawImage(sprite, x - clipX, y - clipY, 4 | 0x10, manipulation);
                    break;
                case 0x21:
                    g.setClip(x - (clipWidth >>> 1), y - clipHeight, clipWidth, clipHeight);
                    directGraphics.drawImage(sprite, x - clipX - (clipWidth >>> 1), y - clipY - clipHeight, 4 | 0x10, manipulation);
                    break;
                case 0x24:
                    g.setClip(x, y - clipHeight, clipWidth, clipHeight);
                    directGraphics.drawImage(sprite, x - clipX, y - clipY - clipHeight, 4 | 0x10, manipulation);
                    break;
                // Anchor 3 is HCENTER|VCENTER.
                case 3 :
                    g.setClip(x - (clipWidth >>> 1), y - (clipHeight >>> 1), clipWidth, clipHeight);
                    directGraphics.drawImage(sprite, x - clipX - (clipWidth >>> 1), y - clipY - (clipHeight >>> 1), 4 | 0x10, manipulation);
                    break;
            }
        } else {
            switch (anchor) {
                case 3:
                    g.setClip(x - (clipWidth >>> 1), y - (clipHeight >>> 1), clipWidth, clipHeight);
                    g.drawImage(sprite, x - clipX - (clipWidth >>> 1), y - clipY - (clipHeight >>> 1), 4 | 0x10);
                    break;
                case 0x11:
                    g.setClip(x - (clipWidth >>> 1), y, clipWidth, clipHeight);
                    g.drawImage(sprite, x - clipX - (clipWidth >>> 1), y - clipY, 4 | 0x10);
                    break;
                case 0x14:
                    g.setClip(x, y, clipWidth, clipHeight);
                    g.drawImage(sprite, x - clipX, y - clipY, 4 | 0x10);
                    break;
                // Anchor 0x18 is RIGHT|TOP: the region ends at x.
                case 0x18:
                    g.setClip(x - clipWidth, y, clipWidth, clipHeight);
                    g.drawImage(sprite, x - clipX - clipWidth, y - clipY, 4 | 0x10);
                    break;
                case 0x21:
                    g.setClip(x - (clipWidth >>> 1), y - clipHeight, clipWidth, clipHeight);
                    g.drawImage(sprite, x - clipX - (clipWidth >>> 1), y - clipY - clipHeight, 4 | 0x10);
                    break;
                case 0x24:
                    g.setClip(x, y - clipHeight, clipWidth, clipHeight);
                    g.drawImage(sprite, x - clipX, y - clipY - clipHeight, 4 | 0x10);
                    break;
            }
        }
        // Restores the full-screen clip for whatever draws next.
        g.setClip(0, 0, ChessCanvas.SCREEN_WIDTH, ChessCanvas.SCREEN_HEIGHT);
    }

    /**
     * Returns true for every input, so each add method that checks it always queues its command.
     */
    public static final boolean inBounds(int x, int y, int w, int h, int arc) {
        return true;
    }

    /**
     * Treats y1 and y2 as bottom edges and moves each up by its height before the test. Touching
     * edges count as overlap. Example: (0,10,10,10) spans y 0..10 and (10,20,5,5) spans y 15..20;
     * since 15 <= 10 fails, the result is false.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        y1 = y1 - h1;
        y2 = y2 - h2;
        if (x1 <= (x2 + w2) && x2 <= (x1 + w1) && y1 <= (y2 + h2) && y2 <= (y1 + h1)) {
            return true;
        }
        return false;
    }

    /**
     * Color 0 gives a two-tone style instead of black. A lighter pass is drawn in rows 0..19, then
     * a darker pass in rows 8..27, both at the offset-shifted position.
     * Outside the top 28 rows, this style draws nothing.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        // Any nonzero color draws once, shifted by the canvas scroll offset.
        if (color != 0) {
            g.setColor(color);
            g.drawString(text, x - ChessCanvas.offsetX, y - ChessCanvas.offsetY, anchor);
        } else {
            g.setClip(0, 0, ChessCanvas.SCREEN_WIDTH, 20);
            g.setColor(255, 180, 21);
            g.drawString(text, x - ChessCanvas.offsetX, y - ChessCanvas.offsetY, anchor);
            g.setClip(0, 8, ChessCanvas.SCREEN_WIDTH, 20);
            g.setColor(217, 128, 0);
            g.drawString(text, x - ChessCanvas.offsetX, y - ChessCanvas.offsetY, anchor);
            g.setClip(0, 0, ChessCanvas.SCREEN_WIDTH, ChessCanvas.SCREEN_HEIGHT);
        }
    }

    /**
     * Records the slot just filled in draw order, then moves to the next slot, wrapping from 799
     * back to 0.
     */
    private static void advanceSlot() {
        queueIndices[queueTail++] = nextSlot;
        if (++nextSlot == MAX_ENTRIES) {
            nextSlot = 0;
        }
    }

    /**
     * Paints one slot by its type. Shapes and text subtract ChessCanvas.offsetX/offsetY; sprites
     * go through drawSprite without that offset.
     */
    public static void drawEntry(Graphics g, int queueIndex) {
        switch (entryType[queueIndex]) {
            case 0:
                int y0 = posY[queueIndex];
                // Any anchor other than LEFT|TOP treats posY as the bottom edge. Example: y 50
                // with height 10 draws from y 40.
                if (anchor[queueIndex] != (0x10 | 4)) {
                    y0 = posY[queueIndex] - height[queueIndex];
                }
                g.setColor(color[queueIndex]);
                if (filled[queueIndex]) {
                    g.fillRoundRect(posX[queueIndex] - ChessCanvas.offsetX, y0 - ChessCanvas.offsetY, width[queueIndex], height[queueIndex], arcWidth[queueIndex], arcHeight[queueIndex]);
                } else {
                    g.drawRoundRect(posX[queueIndex] - ChessCanvas.offsetX, y0 - ChessCanvas.offsetY, width[queueIndex], height[queueIndex], arcWidth[queueIndex], arcHeight[queueIndex]);
                }
                break;
            case 1:
                y0 = posY[queueIndex];
                if (anchor[queueIndex] != (0x10 | 4)) {
                    y0 = posY[queueIndex] - height[queueIndex];
                }
                g.setColor(color[queueIndex]);
                if (filled[queueIndex]) {
                    g.fillRect(posX[queueIndex] - ChessCanvas.offsetX, y0 - ChessCanvas.offsetY, width[queueIndex], height[queueIndex]);
                } else {
                    g.drawRect(posX[queueIndex] - ChessCanvas.offsetX, y0 - ChessCanvas.offsetY, width[queueIndex], height[queueIndex]);
                }
                break;
            case 2:
                y0 = posY[queueIndex];
                if (anchor[queueIndex] != 20) {
                    y0 = posY[queueIndex] - height[queueIndex];
                }
                g.setColor(color[queueIndex]);
                if (filled[queueIndex]) {
                    g.fillArc(posX[queueIndex] - ChessCanvas.offsetX, y0 - ChessCanvas.offsetY, width[queueIndex], height[queueIndex], arcWidth[queueIndex], arcHeight[queueIndex]);
                } else {
                    g.drawArc(posX[queueIndex] - ChessCanvas.offsetX, y0 - ChessCanvas.offsetY, width[queueIndex], height[queueIndex], arcWidth[queueIndex], arcHeight[queueIndex]);
                }
                break;
            case 3:
                g.setColor(color[queueIndex]);
                // The width and height slots hold the line's end point, which is not shifted by
                // the offset.
                g.drawLine(posX[queueIndex] - ChessCanvas.offsetX, posY[queueIndex] - ChessCanvas.offsetY, width[queueIndex], height[queueIndex]);
                break;
            case 4:
                drawText(g, text[queueIndex], posX[queueIndex], posY[queueIndex], anchor[queueIndex], color[queueIndex]);
                break;
            case 5:
                drawSprite(g, imageId[queueIndex], posX[queueIndex], posY[queueIndex], srcX[queueIndex], srcY[queueIndex], srcWidth[queueIndex], srcHeight[queueIndex], anchor[queueIndex], transform[queueIndex]);
                break;
        }
    }

    /**
     * Appends an 8-value record and returns its id. entryIds keeps a trailing next-id element: the
     * first push gives [0,1] and returns 0; the second appends 2 and returns 1. Values are cast to
     * short.
     */
    public static int pushEntry(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        short[] tmp = new short[8];
        tmp[0] = (short) p0;
        tmp[1] = (short) p1;
        tmp[2] = (short) p2;
        tmp[3] = (short) p3;
        tmp[4] = (short) p4;
        tmp[5] = (short) p5;
        tmp[6] = (short) p6;
        tmp[7] = (short) p7;
        entries.addElement(tmp);
        if (entryIds.size() == 0) {
            entryIds.addElement(new Integer(0));
            entryIds.addElement(new Integer(1));
        } else {
            // The new trailing id is one more than the previous trailing id, which now becomes the
            // id of the record just added.
            entryIds.addElement(new Integer(Integer.parseInt(entryIds.elementAt(entryIds.size() - 1).toString()) + 1));
        }
        return Integer.parseInt(entryIds.elementAt(entryIds.size() - 2).toString());
    }

    /**
     * Unknown ids are ignored.
     */
    public static void removeEntryById(int id) {
        int index = indexOfId(id);
        if (index < 0) {
            return;
        }
        removeEntryAt(index);
    }

    /**
     * Clears both lists, so ids start again from 0.
     */
    public static void clearAll() {
        entryIds.removeAllElements();
        entries.removeAllElements();
    }

    private static void removeEntryAt(int index) {
        entryIds.removeElementAt(index);
        entries.removeElementAt(index);
        // When only the trailing next-id element remains, it is dropped too, so the next push
        // restarts ids at 0.
        if (entryIds.size() <= 1) {
            entryIds.removeAllElements();
        }
    }

    /**
     * Writes one field of the record with the given id. attrIndex follows the record layout on the
     * entries field.
     */
    private static void setAttribute(int value, int attrIndex, int id) {
        int index = indexOfId(id);
        short[] entryData = getEntry(index);
        entryData[attrIndex] = (short) value;
        entries.setElementAt(entryData, index);
    }

    public static void setPosition(int newX, int newY, int id) {
        int index = indexOfId(id);
        short[] entryData = getEntry(index);
        entryData[0] = (short) newX;
        entryData[1] = (short) newY;
        entries.setElementAt(entryData, index);
    }

    /**
     * For an index past the end, getEntry returns a blank array and the check below skips the
     * write, so nothing changes.
     */
    public static void moveEntry(int deltaX, int deltaY, int id) {
        int index = indexOfId(id);
        short[] entryData = getEntry(index);
        entryData[0] += (short) deltaX;
        entryData[1] += (short) deltaY;
        if (index >= entries.size()) {
            return;
        }
        entries.setElementAt(entryData, index);
    }

    public static void setFrameIndex(int frame, int id) {
        setAttribute(frame, 2, id);
    }

    public static void setTag(int tag, int id) {
        setAttribute(tag, 7, id);
    }

    public static void setRepeat(int repeat, int id) {
        setAttribute(repeat, 5, id);
    }

    public static void setMode(int mode, int id) {
        setAttribute(mode, 4, id);
    }

    public static void setLink(int link, int id) {
        setAttribute(link, 6, id);
    }

    /**
     * Overwrites all eight fields in place; the id stays the same.
     */
    public static void replaceEntry(int id, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8) {
        int index = indexOfId(id);
        short[] tmp = new short[8];
        tmp[0] = (short) p1;
        tmp[1] = (short) p2;
        tmp[2] = (short) p3;
        tmp[3] = (short) p4;
        tmp[4] = (short) p5;
        tmp[5] = (short) p6;
        tmp[6] = (short) p7;
        tmp[7] = (short) p8;
        entries.setElementAt(tmp, index);
    }

    /**
     * Returns -9999 for an unknown id. A stored value of -9999 reads the same as a missing entry.
     */
    private static int getAttribute(int attrIndex, int id) {
        int index = indexOfId(id);
        if (index < 0) {
            return -9999;
        }
        return getEntry(index)[attrIndex];
    }

    public static int getMode(int id) {
        return getAttribute(4, id);
    }

    public static int getRepeat(int id) {
        return getAttribute(5, id);
    }

    public static int getPosX(int id) {
        return getAttribute(0, id);
    }

    public static int getPosY(int id) {
        return getAttribute(1, id);
    }

    /**
     * True once the entry is gone or its frame counter has reached the animation array length.
     * A live single-image entry has no frames, so it is not finished.
     */
    public static boolean isFinished(int id) {
        // -9999 means the id is unknown, for example because tickAll already removed it.
        if (getAttribute(3, id) == -9999) {
            return true;
        }
        if (getAttribute(3, id) < 0) {
            return false;
        }
        // Slot 0 of an animation array holds its image id, so frame counters run from 0 to length
        // - 1.
        int len = AnimationData.animations[getAttribute(3, id)].length;
        if (getAttribute(2, id) >= len) {
            return true;
        }
        return false;
    }

    public static short[] getEntry(int index) {
        if (index >= entries.size()) {
            // An index past the end yields a blank entry
            return new short[]{0, 0, 0, 0, 0, 0};
        }
        return (short[]) entries.elementAt(index);
    }

    /**
     * Looks up the id of the record at a list index, the reverse of indexOfId.
     */
    public static int getIdAt(int index) {
        return Integer.parseInt(entryIds.elementAt(index).toString());
    }

    /**
     * Returns -1 when the id is not present.
     */
    public static int indexOfId(int id) {
        return entryIds.indexOf(new Integer(id));
    }

    /**
     * Advances every animated entry once and queues its current picture through addSprite or
     * playFrame, so it feeds the draw queue for this frame. With animations[a] = {img, f1, f2,
     * f3}, a counter of 0 plays f1 and becomes 1, then f2, then f3. At counter 3, play-once mode
     * removes the entry and loop mode restarts at f1.
     */
    public static void tickAll() {
        short[] toRemove = new short[entries.size()];
        for (int i = 0; i < toRemove.length; i++) {
            toRemove[i] = -1;
            short[] entry = (short[]) entries.elementAt(i);
            // entry[5] > 0 counts down as a delay, and -2 holds the entry; neither draws anything
            // this tick.
            if (entry[5] <= 0 && entry[5] != -2) {
                if (entry[4] <= 0 && entry[4] != -2) {
                    // Mode -1 plays the animation once and marks the entry for removal after its
                    // last frame. A single image is simply redrawn.
                    if (entry[4] == -1) {
                        if (entry[3] < 0) {
                            addSprite((byte) entry[2], entry[0], entry[1], 20, (byte) entry[6], (byte) entry[7]);
                        } else {
                            byte[] frames = AnimationData.animations[entry[3]];
                            if (entry[2] >= frames.length - 1) {
                                toRemove[i] = (short) getIdAt(i);
                            } else {
                                playFrame(frames[entry[2] + 1], entry);
                                entry[2]++;
                            }
                        }
                    } else if (entry[4] <= -3) {
                        if (entry[3] < 0) {
                            addSprite((byte) entry[2], entry[0], entry[1], 20, (byte) entry[6], (byte) entry[7]);
                        } else {
                            playFrame(AnimationData.animations[entry[3]][entry[2] + 1], entry);
                        }
                    } else if (entry[4] == 0) {
                        toRemove[i] = (short) getIdAt(i);
                    }
                } else {
                    // A positive mode counts down each tick while looping; mode -2 loops without
                    // end.
                    if (entry[4] > 0) {
                        entry[4]--;
                    }
                    if (entry[3] < 0) {
                        addSprite((byte) entry[2], entry[0], entry[1], 20, (byte) entry[6], (byte) entry[7]);
                    } else {
                        byte[] frames = AnimationData.animations[entry[3]];
                        if (entry[2] >= frames.length - 1) {
                            entry[2] = 0;
                        }
                        playFrame(frames[entry[2] + 1], entry);
                        entry[2]++;
                    }
                }
            } else {
                if (entry[5] > 0) {
                    entry[5]--;
                }
            }
            // Writes the record back at the same index.
            entries.setElementAt(entry, i);
        }

        // Removal waits until after the scan so that index i stays aligned with entryIds during
        // it. -1 in toRemove means unmarked.
        for (int i = 0; i < toRemove.length; i++) {
            if (toRemove[i] >= 0) {
                removeEntryById(toRemove[i]);
            }
        }
    }

    /**
     * Queues one sprite command for each part of a frame. The image id is the animation's slot 0;
     * when link (entry[6]) is above 1 it is negated to -1 - id, which makes drawSprite use the
     * recolored background image. Link values 1 and 3 mirror the layout and invert each part's
     * flip flag. Anchor 36 is LEFT|BOTTOM.
     */
    private static void playFrame(byte frameIndex, short[] entry) {
        // Draws only when entry[5] is exactly 0; a negative entry[5] still advances frames in
        // tickAll without drawing them.
        if (entry[5] != 0) {
            return;
        }

        // 5 bytes per part: [part index, x offset, y offset, mirrored x offset, flip flag]
        byte[] layerData = AnimationData.getFrameParts(AnimationData.animations[entry[3]][0], frameIndex);
        byte[] clippingRect = AnimationData.getFrameOffset(AnimationData.animations[entry[3]][0], frameIndex);

        // Normal x is entry x + part x offset + offset[2]; mirrored x is entry x + mirrored offset
        // - offset[2] - offset[0]. Example: entry x 50, mirrored offset 10, offset[2] 3 and
        // offset[0] 20 give 37.
        for (int i = 0; i < layerData.length; i += 5) {
            addSpriteFromShorts(entry[6] > 1 ? -1 - AnimationData.animations[entry[3]][0] : AnimationData.animations[entry[3]][0], entry[0] + ((entry[6] == 0 || entry[6] == 2) ? (layerData[i + 1] + clippingRect[2]) : (layerData[i + 3] - clippingRect[2] - clippingRect[0])), entry[1] + layerData[i + 2] + clippingRect[3], AnimationData.getPartRegion(AnimationData.animations[entry[3]][0], layerData[i]), 36, entry[6] == 1 || entry[6] == 3 ? (layerData[i + 4] == 0 ? (byte) 1 : (byte) 0) : (layerData[i + 4] == 0 ? (byte) 0 : (byte) 1), entry[7]);
        }
    }

    /**
     * Nearest-neighbour scaling in two passes: columns first into a temporary image, then rows.
     * Ratios are 16.16 fixed point, so source sizes must stay below 32768 and the new sizes must
     * be positive to avoid division by zero.
     */
    public static Image scaleImage(Image source, int newWidth, int newHeight) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        Image tempImage = Image.createImage(newWidth, srcHeight);
        Graphics tempGraphic = tempImage.getGraphics();

        int horizontalRatio = (srcWidth << 16) / newWidth;
        // Starting at half a step samples the centre of each source span. Example: width 100
        // scaled to 50 gives a ratio of 2.0, so column 0 takes source column 1 and column 1 takes
        // source column 3.
        int hBias = horizontalRatio / 2;
        for (int x = 0; x < newWidth; x++) {
            // The one-pixel clip keeps only the source column that the shifted draw lands on x.
            tempGraphic.setClip(x, 0, 1, srcHeight);
            tempGraphic.drawImage(source, x - (hBias >> 16), 0, 20);
            hBias += horizontalRatio;
        }

        Image result = Image.createImage(newWidth, newHeight);
        Graphics resultGraphic = result.getGraphics();
        int verticalRatio = (srcHeight << 16) / newHeight;
        int vBias = verticalRatio / 2;
        for (int y = 0; y < newHeight; y++) {
            resultGraphic.setClip(0, y, newWidth, 1);
            resultGraphic.drawImage(tempImage, 0, y - (vBias >> 16), 20);
            vBias += verticalRatio;
        }

        return result;
    }

    /**
     * Reads the whole PNG into memory so its palette can be edited before decoding. A missing
     * resource throws here and getBackground catches it.
     */
    private static Image loadPng(byte imgIndex, byte variant) throws Exception {
        InputStream inputStream= "".getClass().getResourceAsStream("/images/"+IMAGE_NAMES[imgIndex] + ".png");
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        int value;
        try {
            while ((value=inputStream.read())!=-1){
                temp.write(value);
            }
        } finally {
            inputStream.close();
        }

        byte[] data =temp.toByteArray();

        remapColors(data, variant);

        return Image.createImage(data,0,data.length);
    }

    // Rewrites selected colors in the PNG palette chunk in place
    private static void remapColors(byte[] byteData, int variant) {
        try {
            // Offset 33 is past the 8-byte PNG signature and the 25-byte IHDR chunk, so it reads
            // the length of the next chunk, taken as the palette. Adding 8 skips that chunk's
            // length and type fields to reach the RGB triples.
            int offset = 33;
            int paletteSize = (byteData[offset] & 255) << 24 | (byteData[offset + 1] & 255) << 16 | (byteData[offset + 2] & 255) << 8 | byteData[offset + 3] & 255;
            offset += 8;
            int end = offset + paletteSize;

            for (int i = offset; i < end; i += 3) {
                int r = (byteData[i] & 0xff) << 16 | (byteData[i + 1] & 0xff) << 8 | byteData[i + 2] & 0xff;
                r = r & 0x00FFFFFF;
                int newR = r;
                if (r == 0xC4CAE6) {
                    newR = 0xFFBEB4;
                }
                if (r == 0x73AAF0) {
                    newR = 0xFF8389;
                }

                if (r == 0x1572C2) {
                    newR = 0xFB1126;
                }
                if (r == 0x398F) {
                    newR = 0x890000;
                }

                // Splits newR back into its red, green and blue bytes; for 0xRRGGBB, newR << 8 >>
                // 16 & 0xFF gives GG and newR << 16 >> 16 & 0xFF gives BB.
                if (newR != r) {
                    byteData[i] = (byte) (newR >> 16 & 0xFF);
                    byteData[i + 1] = (byte) (newR << 8 >> 16 & 0xFF);
                    byteData[i + 2] = (byte) (newR << 16 >> 16 & 0xFF);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads once from IMAGE_NAMES[index] with the palette rewritten. If loading fails, the image
     * stays null and the next call retries. preloading has no effect on the result.
     */
    public static Image getBackground(int index, boolean preloading) {
        if(backgroundImage==null)
        {
            try {
                backgroundImage=loadPng((byte)index,(byte)0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return backgroundImage;
    }
}
