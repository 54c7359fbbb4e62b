// Animation tables read by SpriteManager. No screen pushes an animated entry yet, so they are empty.
public final class AnimationData
{
    // [a][0] is the sheet image, then the frame numbers
    public static byte[][] animations = {};

    // 5 bytes a part: part, x, y, mirrored x, flip
    static byte[][][] frameParts = {};
    static byte[][][] frameOffsets = {};
    // {x, y, w, h} of each part in its sheet
    static short[][][] partRegions = {};

    public static byte[] getFrameParts(int sheet, int frame) {
        return frameParts[sheet][frame];
    }

    public static byte[] getFrameOffset(int sheet, int frame) {
        return frameOffsets[sheet][frame];
    }

    public static short[] getPartRegion(int sheet, int part) {
        return partRegions[sheet][part];
    }
}
