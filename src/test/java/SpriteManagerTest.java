/*
 * Checks the SpriteManager draw queue by painting frames through the headless Phone and reading
 * pixels back from Phone.screen. Each test starts a fresh MIDlet and moves to a state that queues
 * nothing, so only the entries the test adds reach the screen. Entries are queued first and drawn
 * on the next Phone.frames call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteManagerTest
{
    @Before
    public void start() {
        Phone.start();
        // a state that queues nothing of its own
        ChessCanvas.changeState(ChessCanvas.STATE_RESUME);
    }

    @Test
    public void queueDrawsInDepthOrderNotQueueOrder() {
        // The last argument orders the drawing: red at 5 ends on top although queued first, and
        // the green 30-by-30 at 3 is hidden even at 10,10.
        SpriteManager.addRect((byte) 1, 0, 0, 50, 50, true, 20, 0xFF0000, 5);
        SpriteManager.addRect((byte) 1, 0, 0, 50, 50, true, 20, 0x0000FF, 1);
        SpriteManager.addRect((byte) 1, 0, 0, 30, 30, true, 20, 0x00FF00, 3);
        Phone.frames(1);
        assertEquals(0xFF0000, Phone.rgb(10, 10));
        assertEquals(0xFF0000, Phone.rgb(40, 40));
        // Drawing a frame leaves the queue empty.
        assertEquals(0, SpriteManager.queueTail);
    }

    @Test
    public void flippedSpritesLandMirrored() throws Exception {
        Image sheet = Image.createImage(20, 10);
        Graphics g = sheet.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 10, 5);
        g.setColor(0x0000FF);
        g.fillRect(10, 0, 10, 5);
        g.setColor(0x00FF00);
        g.fillRect(0, 5, 20, 5);
        // The sheet goes straight into slot 0 of the private image cache, so sprite 0 draws it:
        // red top-left, blue top-right, green bottom half.
        Field cache = SpriteManager.class.getDeclaredField("imageCache");
        cache.setAccessible(true);
        ((Image[]) cache.get(null))[0] = sheet;
        try {
            // A white background makes any unpainted pixel read 0xFFFFFF.
            SpriteManager.fillScreen(Phone.screen.getGraphics(), 0xFFFFFF);
            SpriteManager.addSprite(0, 0, 0, 20, (byte) 0, 0);
            // The byte argument picks the flip, as the checks below show: 1 mirrors left to right,
            // 2 top to bottom, 3 both.
            SpriteManager.addSprite(0, 30, 0, 20, (byte) 1, 0);
            SpriteManager.addSprite(0, 60, 0, 20, (byte) 2, 0);
            SpriteManager.addSprite(0, 90, 0, 20, (byte) 3, 0);
            // the right half of the sheet, flipped, lands on the left
            SpriteManager.addSpriteClipped(0, 120, 0, 10, 0, 10, 5, 20, (byte) 1, 0);
            Phone.frames(1);
            assertEquals(0xFF0000, Phone.rgb(2, 2));
            assertEquals(0x0000FF, Phone.rgb(32, 2));
            assertEquals(0xFF0000, Phone.rgb(48, 2));
            assertEquals(0x00FF00, Phone.rgb(62, 2));
            assertEquals(0xFF0000, Phone.rgb(62, 7));
            assertEquals(0x00FF00, Phone.rgb(92, 2));
            assertEquals(0x0000FF, Phone.rgb(92, 7));
            assertEquals(0x0000FF, Phone.rgb(122, 2));
            assertEquals("nothing drawn outside the clipped region", 0xFFFFFF, Phone.rgb(132, 2) | Phone.rgb(122, 7));
        } finally {
            // Empties slot 0 so the hand-made sheet does not stay cached for later tests.
            SpriteManager.unloadImage(0);
        }
    }

    @Test
    public void timedEntriesEndEvenAsTheFirstOne() {
        // Emptying the list first makes the new entry take id 0.
        SpriteManager.clearAll();
        // the in-game save notice: one image for five ticks, id 0 on an empty list
        int id = SpriteManager.pushEntry(94, 147, 17, -1, 5, 0, 0, 100);
        assertEquals(0, id);
        assertFalse(SpriteManager.isFinished(id));
        // Six frames run one past the five ticks; after them the entry reports finished and the
        // list is empty again.
        Phone.frames(6);
        assertTrue(SpriteManager.isFinished(id));
        assertEquals(0, SpriteManager.entries.size());
    }
}
