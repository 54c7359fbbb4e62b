// Animation tables read by SpriteManager. No screen pushes an animated entry yet, so there are
// no animations and no frames.
public final class AnimationData
{
    // [a][0] is the sheet image, then the frame numbers
    public static byte[][] animations = {};

    // 5 bytes a part: part, x, y, mirrored x, flip
    public static byte[] getFrameParts(int sheet, int frame) {
        return new byte[0];
    }

    // [0], [2] and [3] are read as offsets
    public static byte[] getFrameOffset(int sheet, int frame) {
        return new byte[4];
    }

    // {x, y, w, h} of a part in its sheet
    public static short[] getPartRegion(int sheet, int part) {
        return new short[4];
    }
}
