import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the bookcity MIDlet in MicroEmulator's headless mode, each test on a fresh in-memory record
 * store, and drives it through the emulator's display as a user's keys and soft keys would.
 */
public class BookcityTest {

    MIDlet midlet;

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "bookcity"});
        midlet = MIDletBridge.getCurrentMIDlet();
        settle();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    BookReaderCanvas reader() {
        return (BookReaderCanvas) current();
    }

    /** The first line on screen. */
    String top() {
        return reader().pageLines[reader().pageIndex];
    }

    /** Lets the emulator's event queue run what is queued, and what that queues in turn. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 4 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    void game(int action) throws InterruptedException {
        key(reader().getKeyCode(action));
    }

    void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    void command(String label) throws InterruptedException {
        Displayable d = current();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                settle();
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    void select(int index) throws InterruptedException {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    /** Reads the alert on screen and dismisses it with its OK. */
    String alert() throws InterruptedException {
        Alert a = (Alert) current();
        display().commandAction(Alert.DISMISS_COMMAND, a);
        settle();
        return a.getString();
    }

    /** Field i of /book<n>.txt. */
    static String field(int book, int i) {
        Scanner s = new Scanner(BookcityTest.class.getResourceAsStream("/book" + book + ".txt"), "UTF-8");
        return s.useDelimiter("\\A").next().split("§")[i + 2];
    }

    static String[] labels(List list) {
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getString(i);
        }
        return labels;
    }

    void open(int chapter) throws InterruptedException {
        select(chapter - 1);
        assertEquals(chapter, reader().bookId);
    }

    @Test
    public void startShowsContentsAndOpensChapterWithReadingCommands() throws Exception {
        List contents = (List) current();
        assertEquals(field(0, 0), contents.getTitle());
        assertArrayEquals(new String[] {field(0, 1), field(0, 2), field(0, 3)}, labels(contents));

        open(2);
        assertEquals(0, reader().pageIndex);
        assertTrue(field(2, 0).startsWith(top()));
        assertEquals(13, display().getCurrentUI().getCommandsUI().size());
    }

    @Test
    public void restartWithoutOpeningChapterShowsContents() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        settle();
        assertEquals(field(0, 0), current().getTitle());
    }

    @Test
    public void quitFromContentsEndsMidlet() throws Exception {
        command("退出");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void bookmarkAfterJumpIsLabelledWithLineOnScreen() throws Exception {
        open(1);
        key('8');
        open(3);
        key('*');
        assertEquals("書籤已經添加", alert());
        String onScreen = top();
        command("書籤");
        assertArrayEquals(new String[] {onScreen}, labels((List) current()));
    }
}
