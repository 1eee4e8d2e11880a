/*
 * Starts the bookcity MIDlet headless before each test and drives it through the emulator's
 * DisplayAccess with key presses, soft-key commands, list selections and alert dismissals. Each of
 * these actions is followed by settle(), so the assertions read state only after the event queue
 * has run. The assertions read BookReaderCanvas fields directly (bookId, pageIndex, pageLines,
 * lineHeight, font), and they compare screen text with '§'-separated fields of the /book<n>.txt
 * resources. The last two tests call private wrapping and parsing methods through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Arrays;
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

    /**
     * Reassigned when a restart replaces the running MIDlet, and display() reads it on every call,
     * so later lookups follow the new instance.
     */
    MIDlet midlet;

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Loading the MIDlet with the system class loader makes BookReaderCanvas the same class
        // the test casts to; under a separate loader the casts in reader() would throw
        // ClassCastException.
        Headless.main(new String[] {"--appclassloader", "system", "bookcity"});
        midlet = MIDletBridge.getCurrentMIDlet();
        settle();
    }

    DisplayAccess display() {
        // Looked up on each call rather than cached, because the midlet field can change within a
        // test.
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
        // pageIndex indexes single wrapped lines, not screens, so a one-line move changes it by
        // exactly 1.
        return reader().pageLines[reader().pageIndex];
    }

    /** Lets the emulator's event queue run what is queued, and what that queues in turn. */
    void settle() throws InterruptedException {
        // Each round posts a callSerially marker and waits for it, which proves that everything
        // queued before it has run. Four rounds cover handlers that queue more work. The loop
        // stops once the MIDlet has no context, as after it exits, and it fails if a round takes
        // over 5 seconds.
        for (int i = 0; i < 4 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    void game(int action) throws InterruptedException {
        // getKeyCode maps the game action to this device's key code, so tests don't hard-code
        // device keys.
        key(reader().getKeyCode(action));
    }

    void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    void command(String label) throws InterruptedException {
        Displayable d = current();
        // Only commands on the current screen are searched, and the first label match fires. A
        // missing label fails the test and names the screen.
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
        // Setting the selection before sending SELECT_COMMAND lets the listener read the chosen
        // index, as after a real key press.
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    /** Reads the alert on screen and dismisses it with its OK. */
    String alert() throws InterruptedException {
        Alert a = (Alert) current();
        display().commandAction(Alert.DISMISS_COMMAND, a);
        settle();
        // Read after dismissal from the kept Alert reference; the screen has moved on by then.
        return a.getString();
    }

    /** Field i of /book<n>.txt. */
    static String field(int book, int i) {
        Scanner s = new Scanner(BookcityTest.class.getResourceAsStream("/book" + book + ".txt"), "UTF-8");
        // The \A delimiter makes next() return the whole resource. The split then skips two
        // leading fields, so for "ok§02§5§12", field(…, 0) is "5".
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
        // Contents entries are 0-based while chapters and bookId are 1-based.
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
        // The top line is a wrapped prefix of the chapter text, hence startsWith rather than
        // equality.
        assertTrue(field(2, 0).startsWith(top()));
        assertEquals(13, display().getCurrentUI().getCommandsUI().size());
    }

    @Test
    public void restartWithoutOpeningChapterShowsContents() throws Exception {
        // Pausing and restarting before any chapter was opened must leave the contents list
        // showing.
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
        // '8' brings back the contents list so the next open picks another chapter.
        key('8');
        open(3);
        key('*');
        assertEquals("書籤已經添加", alert());
        String onScreen = top();
        command("書籤");
        // A bookmark is labelled with the top line at the moment it was added.
        assertArrayEquals(new String[] {onScreen}, labels((List) current()));
    }

    @Test
    public void movesByLineAndScreenAndOnToNextChapter() throws Exception {
        open(1);
        int screen = reader().linesPerPage;
        game(Canvas.UP);
        assertEquals(0, reader().pageIndex);
        game(Canvas.DOWN);
        assertEquals(1, reader().pageIndex);
        game(Canvas.UP);
        assertEquals(0, reader().pageIndex);
        // RIGHT advances pageIndex by linesPerPage. Of the two LEFTs, the second starts at 0 and
        // stays there.
        game(Canvas.RIGHT);
        assertEquals(screen, reader().pageIndex);
        game(Canvas.LEFT);
        game(Canvas.LEFT);
        assertEquals(0, reader().pageIndex);
        command("下一頁(6右)");
        assertEquals(screen, reader().pageIndex);
        command("上一頁(4左)");
        assertEquals(0, reader().pageIndex);

        // Page steps past chapter 1's last line open chapter 2 at its start; 20 steps bound the
        // loop.
        for (int i = 0; i < 20 && reader().bookId == 1; i++) {
            game(Canvas.RIGHT);
        }
        assertEquals(2, reader().bookId);
        assertTrue(field(2, 0).startsWith(top()));
        for (int i = 0; i < 20 && reader().bookId == 2; i++) {
            command("下一頁(6右)");
        }
        assertTrue(field(3, 0).startsWith(top()));
        // Moves down until an alert replaces the canvas, which at the end of the last chapter
        // leaves bookId at 3.
        for (int i = 0; i < 100 && current() instanceof Canvas; i++) {
            game(Canvas.DOWN);
        }
        assertEquals("該書已無下一章節！", alert());
        assertEquals(3, reader().bookId);
    }

    @Test
    public void chapterKeysOpenPreviousAndNextChapter() throws Exception {
        open(1);
        // '3' opens the next chapter and '1' the previous one. At either end an alert appears and
        // the chapter stays.
        key('3');
        assertEquals(2, reader().bookId);
        assertTrue(field(2, 0).startsWith(top()));
        key('1');
        assertEquals(1, reader().bookId);
        key('1');
        assertEquals("該書已無上一章節！", alert());
        assertEquals(1, reader().bookId);
        key('3');
        key('3');
        key('3');
        assertEquals("該書已無下一章節！", alert());
        assertEquals(3, reader().bookId);
    }

    @Test
    public void contentsWhileReadingReturnsToPage() throws Exception {
        open(1);
        game(Canvas.DOWN);
        command("書本目錄(8)");
        assertEquals(field(0, 0), current().getTitle());
        command("退出");
        assertEquals(1, reader().bookId);
        assertEquals(1, reader().pageIndex);
    }

    @Test
    public void addsBookmarksUpToTen() throws Exception {
        open(1);
        // One bookmark by key plus nine by command makes ten; the eleventh is refused.
        key('*');
        assertEquals("書籤已經添加", alert());
        for (int i = 1; i < 10; i++) {
            command("添加書籤(*)");
            assertEquals("書籤已經添加", alert());
        }
        command("添加書籤(*)");
        assertEquals("書籤個數已滿", alert());
    }

    @Test
    public void opensChosenBookmark() throws Exception {
        open(1);
        command("書籤");
        assertEquals("您還沒有添加任何書籤！", alert());
        game(Canvas.DOWN);
        game(Canvas.DOWN);
        String label = top();
        key('*');
        alert();
        key('3');
        key('*');
        alert();
        command("書籤");
        select(Arrays.asList(labels((List) current())).indexOf(label));
        assertEquals(1, reader().bookId);
        assertEquals(2, reader().pageIndex);
    }

    @Test
    public void deletesChosenBookmark() throws Exception {
        open(1);
        // With no bookmarks '0' shows an alert; with bookmarks it shows a list in which selecting
        // an entry deletes it at once.
        key('0');
        assertEquals("您還沒有添加任何書籤！", alert());
        for (int i = 0; i < 3; i++) {
            key('*');
            alert();
            game(Canvas.DOWN);
        }
        key('0');
        String[] before = labels((List) current());
        select(0);
        assertEquals("書籤已經刪除", alert());
        command("刪除書籤(0)");
        // The deleted first entry is gone when the delete list is reopened, and the bookmark list
        // opened by its other command confirms that only before[2] remains.
        assertArrayEquals(new String[] {before[1], before[2]}, labels((List) current()));
        select(0);
        assertEquals("書籤已經刪除", alert());
        command("書籤");
        assertArrayEquals(new String[] {before[2]}, labels((List) current()));
    }

    @Test
    public void stepsThroughBookmarksWithSevenAndNine() throws Exception {
        open(1);
        key('*');
        alert();
        key('3');
        key('*');
        alert();
        // Steps through bookmarks in the order added: from chapter 2, '7' reaches chapter 1, and a
        // second '7' alerts. '9' then returns to chapter 2, and a second '9' alerts.
        key('7');
        assertEquals(1, reader().bookId);
        key('7');
        assertEquals("無上一個書籤！", alert());
        key('9');
        assertEquals(2, reader().bookId);
        key('9');
        assertEquals("無下一個書籤！", alert());
    }

    @Test
    public void fontKeyAndCommandSwitchSizeAndRewrap() throws Exception {
        open(1);
        // pageCount counts wrapped lines. A larger font wraps into more of them, and the next
        // switch gives SIZE_SMALL with the same count as at opening.
        int lines = reader().pageCount;
        key('5');
        assertEquals(Font.SIZE_LARGE, reader().font.getSize());
        assertTrue(reader().pageCount > lines);
        command("改變字型大小(5)");
        assertEquals(Font.SIZE_SMALL, reader().font.getSize());
        assertEquals(lines, reader().pageCount);
    }

    @Test
    public void lineSpacingNeverDropsBelowFontHeight() throws Exception {
        open(1);
        int base = reader().lineHeight;
        command("增加文本行距");
        // One increase adds 2 pixels. Of the two decreases that follow, the second is held at
        // base.
        assertEquals(base + 2, reader().lineHeight);
        // A page step after wider spacing skips no line: the line above the new top was on screen.
        int h = reader().lineHeight;
        game(Canvas.RIGHT);
        // With lines drawn at 7 + row*h, the line just above the new top (row pageIndex-1) must
        // have fitted on the previous screen. For example, with h=14 and a height of 300,
        // pageIndex may be at most 20.
        assertTrue(7 + (reader().pageIndex - 1) * h < reader().getHeight() - h);
        command("減少文本行距");
        command("減少文本行距");
        assertEquals(base, reader().lineHeight);
    }

    @Test
    public void autoScrollMovesWithinSpeedBoundsAndStops() throws Exception {
        open(1);
        // '#' starts scrolling. Three DOWNs reach the fastest speed and a fourth alerts; UP
        // mirrors this for the slowest speed, and LEFT stops.
        key('#');
        for (int i = 0; i < 3; i++) {
            game(Canvas.DOWN);
        }
        game(Canvas.DOWN);
        assertEquals("自動捲動速度已達最快！", alert());
        long end = System.currentTimeMillis() + 10000;
        // Scrolling advances without key input, so the test waits real time, up to 10 seconds.
        while (reader().pageIndex == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(reader().pageIndex > 0);
        for (int i = 0; i < 3; i++) {
            game(Canvas.UP);
        }
        game(Canvas.UP);
        assertEquals("自動捲動速度已達最慢！", alert());
        game(Canvas.LEFT);
        assertEquals("自動捲動閱讀已停止！", alert());
        command("自動捲動閱讀(#)");
        // The command toggles scrolling: the first call starts it and the second stops it with an
        // alert.
        command("自動捲動閱讀(#)");
        assertEquals("自動捲動閱讀已停止！", alert());
    }

    /** A pixel of the canvas as the emulator's screen shows it, below its 22-pixel status bar. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        screen.getRGB(rgb, 0, 1, x, 22 + y, 1, 1);
        // Masking drops the alpha byte so colours compare as plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void colourCommandSwapsBackground() throws Exception {
        open(1);
        // Background at x=3, y=100 is black at first and white after the colour command.
        assertEquals(0x000000, pixel(3, 100));
        command("改變色彩");
        assertEquals(0xFFFFFF, pixel(3, 100));
    }

    @Test
    public void softwareGuideOpensEachEntryAndReturns() throws Exception {
        open(1);
        command("軟體指南");
        List guide = (List) current();
        assertEquals(3, guide.size());
        for (int i = 0; i < 3; i++) {
            select(i);
            assertTrue(current() instanceof Form);
            assertEquals(guide.getString(i), current().getTitle());
            command("返回");
            // Going back from an entry returns to the very same List instance; going back from the
            // list returns to the reader.
            assertSame(guide, current());
        }
        command("返回");
        assertTrue(current() instanceof BookReaderCanvas);
    }

    @Test
    public void exitAsksThenEndsMidlet() throws Exception {
        open(1);
        command("退出");
        // Quitting from the reader asks first: cancelling keeps the canvas and confirming ends the
        // MIDlet.
        command("取消");
        assertTrue(current() instanceof BookReaderCanvas);
        command("退出");
        command("確定");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void nextStartResumesAtSavedPlace() throws Exception {
        Launcher.removeMIDletEntries();
        Launcher.addMIDletEntry(new MIDletEntry("bookcity", bookcity.class));
        open(2);
        game(Canvas.DOWN);
        game(Canvas.DOWN);
        command("退出");
        command("確定");
        midlet = MIDletBridge.getCurrentMIDlet();
        settle();
        select(0);
        midlet = MIDletBridge.getCurrentMIDlet();
        settle();
        assertEquals(2, reader().bookId);
        assertEquals(2, reader().pageIndex);
    }

    @Test
    public void bookFieldsFollowDeclaredCount() throws Exception {
        // The second field gives the number of fields that follow, and the last of them keeps any
        // further separators: "ok§02§a§b§c" gives {"a", "b§c"}. The method is static, hence the
        // null receiver.
        Method split = BookReaderCanvas.class.getDeclaredMethod("splitFields", String.class, char.class);
        split.setAccessible(true);
        assertArrayEquals(new String[] {"5", "12"}, (String[]) split.invoke(null, "ok§02§5§12", '§'));
        assertArrayEquals(new String[] {"a", "b§c"}, (String[]) split.invoke(null, "ok§02§a§b§c", '§'));
    }

    @Test
    public void paragraphFillingLineExactlyWrapsToOneLine() throws Exception {
        open(1);
        BookReaderCanvas reader = reader();
        Method paginate = BookReaderCanvas.class.getDeclaredMethod("paginate", String[].class, int.class, Font.class);
        paginate.setAccessible(true);
        // The width holds exactly three characters. "字字字" takes one line with no blank after it,
        // the empty paragraph adds none, and "字字字字" wraps to 3+1, which gives 3 lines. paginate
        // replaces the reader's pageLines and pageCount.
        int width = 3 * reader.font.charWidth('字');
        paginate.invoke(reader, new String[] {"字字字", "", "字字字字"}, width, reader.font);
        assertArrayEquals(new String[] {"字字字", "字字字", "字"}, reader.pageLines);
        assertEquals(3, reader.pageCount);
    }
}
