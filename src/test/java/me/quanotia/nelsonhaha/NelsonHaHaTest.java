/*
 * Drives the laugh window end to end through real input and screen reads: each test builds the
 * frame, then polls with waitFor until the title, a pixel colour or a child process reaches the
 * expected state. Keys go through the Robot, so they reach whichever window has focus, and pixel
 * reads are offset by the canvas's position on screen. One test records title changes to check the
 * order and timing of replays; another runs the program in a separate JVM because W ends that
 * process.
 */
package me.quanotia.nelsonhaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the program on the display that xvfb-run gives, with the stand-ins of stubs/ (see README),
 * and reads what it shows with a Robot at the places paint uses.
 */
public class NelsonHaHaTest {
    private static final String HA = "Nelson: \"Ha\"";
    private static final String HA_HA = "Nelson: \"Ha-Ha!\"";
    private static final Color BACKGROUND = new Color(0, 102, 153);
    private static final Color KEY_BAR = new Color(0, 51, 76);

    private final Robot robot;
    private NelsonHaHa frame;
    private Component canvas;
    /**
     * Filled in step by the title listener, so index i of titleTimes is when titles[i] appeared;
     * the listener runs on the thread firing property changes while the test thread polls these
     * lists.
     */
    private final List<String> titles = new CopyOnWriteArrayList<String>();
    private final List<Long> titleTimes = new CopyOnWriteArrayList<Long>();

    public NelsonHaHaTest() throws AWTException {
        robot = new Robot();
    }

    /**
     * frame stays null in the W test, which never calls start, hence the check.
     */
    @After
    public void closeWindow() {
        if (frame != null) {
            frame.dispose();
        }
    }

    @Test
    public void startsAndLaughs() throws Exception {
        start();
        waitFor("title Ha", () -> HA.equals(frame.getTitle()));
        waitFor("title Ha-Ha!", () -> HA_HA.equals(frame.getTitle()));
        // Read after the titles have changed, so the canvas has been laid out and has its final
        // size.
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        waitFor("background", shows(10, 10, BACKGROUND));
        // The picture is centred and rests on the bottom edge; both laugh images start 575 px up.
        waitFor("picture", shows(w / 2 - 195, h - 475, new Color(230, 180, 40)));
        waitFor("left of the picture", shows(w / 2 - 205, h - 200, BACKGROUND));
        waitFor("ha1", shows(w / 2 - 445, h - 570, new Color(220, 40, 40)));
        waitFor("ha2", shows(w / 2 - 140, h - 570, new Color(60, 190, 70)));
        waitFor("above the laugh images", shows(w / 2 - 400, h - 580, BACKGROUND));
    }

    @Test
    public void f5ReplaysTheLaughOnlyOnceItHasEnded() throws Exception {
        start();
        waitFor("title Ha-Ha!", () -> HA_HA.equals(frame.getTitle()));
        // Added only after the first Ha-Ha!, so titles holds just the replays, not the start-up
        // laugh.
        frame.addPropertyChangeListener("title", e -> {
            titleTimes.add(System.nanoTime());
            titles.add((String) e.getNewValue());
        });
        waitFor("F5 replays the laugh", pressF5UntilLaughs(1));
        waitFor("the replay's Ha-Ha!", () -> titles.contains(HA_HA));
        // Pressed straight after the first replay's Ha-Ha! was seen; if it restarted the laugh,
        // the third title would come too soon and the gap check below would fail.
        press(KeyEvent.VK_F5);
        waitFor("F5 replays the laugh again", pressF5UntilLaughs(2));
        waitFor("the second replay's Ha-Ha!", () -> titles.size() == 4);
        assertEquals(Arrays.asList(HA, HA_HA, HA, HA_HA), titles);
        // The laugh runs on for 400 ms after Ha-Ha!; the F5 pressed then restarts nothing.
        long gap = (titleTimes.get(2) - titleTimes.get(1)) / 1000000;
        assertTrue("laugh restarted " + gap + " ms after Ha-Ha!", gap >= 350);
    }

    @Test
    public void hHidesAndShowsTheKeyBar() throws Exception {
        start();
        waitFor("title Ha-Ha!", () -> HA_HA.equals(frame.getTitle()));
        int y = canvas.getHeight() - 10;
        waitFor("key bar", shows(10, y, KEY_BAR));
        press(KeyEvent.VK_H);
        waitFor("key bar hidden", shows(10, y, BACKGROUND));
        press(KeyEvent.VK_H);
        waitFor("key bar shown again", shows(10, y, KEY_BAR));
    }

    @Test
    public void linkAreaShowsTheHandCursor() throws Exception {
        start();
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        waitFor("key bar", shows(10, h - 10, KEY_BAR));
        // The event's source is the frame, so these are frame coordinates, not canvas ones.
        moveMouseTo(w / 2, h + 10);
        assertEquals(Cursor.HAND_CURSOR, frame.getCursor().getType());
        moveMouseTo(w / 2, h / 2);
        assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
    }

    @Test
    public void wOpensTheOriginalWebsiteAndExits() throws Exception {
        File log = File.createTempFile("browser", ".log");
        log.deleteOnExit();
        ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), NelsonHaHa.class.getName());
        builder.environment().put("STUB_BROWSER_LOG", log.getPath());
        builder.inheritIO();
        Process child = builder.start();
        try {
            // Parks the pointer at a fixed spot before any key is sent.
            robot.mouseMove(200, 200);
            waitFor("the program ends on W", () -> {
                // Pressed on every poll, about every 50 ms, until the child process has ended.
                press(KeyEvent.VK_W);
                return !child.isAlive();
            });
        } finally {
            // Ends the child if waitFor timed out, so it does not outlive the test.
            child.destroy();
        }
        // Only reached once the child is dead; exitValue would throw on a live process.
        assertEquals(0, child.exitValue());
        waitFor("the browser is given the address", () -> log.length() > 0);
        assertEquals(Arrays.asList("http://www.nelson-haha.com/"), Files.readAllLines(log.toPath()));
    }

    private void start() {
        frame = new NelsonHaHa();
        // Pixel positions in shows are measured from this component's top-left corner.
        canvas = frame.getContentPane().getComponent(0);
        robot.mouseMove(200, 200);
    }

    private void press(int key) {
        robot.keyPress(key);
        robot.keyRelease(key);
    }

    private void moveMouseTo(int x, int y) {
        // Dispatched straight to the frame rather than moving the real pointer, so the cursor can
        // be checked at once without waiting.
        frame.dispatchEvent(new MouseEvent(frame, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
    }

    private Callable<Boolean> pressF5UntilLaughs(int times) {
        return () -> {
            // Stops pressing once the count of Ha titles reaches times; until then, presses made
            // while a laugh is still running are expected to change nothing.
            if (Collections.frequency(titles, HA) >= times) {
                return true;
            }
            press(KeyEvent.VK_F5);
            return false;
        };
    }

    /** Whether the canvas shows the colour at x, y, give or take what JPEG changes. */
    private Callable<Boolean> shows(int x, int y, Color colour) {
        return () -> {
            Point at = canvas.getLocationOnScreen();
            Color c = robot.getPixelColor(at.x + x, at.y + y);
            // Each channel may differ by up to 8, e.g. a read of (5, 100, 160) against BACKGROUND
            // (0, 102, 153) differs by 5, 2 and 7, so it matches.
            return Math.abs(c.getRed() - colour.getRed()) <= 8
                    && Math.abs(c.getGreen() - colour.getGreen()) <= 8
                    && Math.abs(c.getBlue() - colour.getBlue()) <= 8;
        };
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A 20 s deadline polled every 50 ms allows about 400 checks; fail throws, which ends the
        // loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
