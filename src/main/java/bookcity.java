/*
 * MIDlet entry point that keeps a static handle to itself for shutdown and shows one
 * BookReaderCanvas at a time, building a fresh one on each switch.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class bookcity extends MIDlet {

    /**
     * Set by the constructor and cleared by shutdown, which needs it non-null.
     */
    static bookcity instance;

    BookReaderCanvas readerScreen;
    BookReaderCanvas listScreen;

    public bookcity() {
        instance = this;
    }

    public void startApp() {
        // Each start or resume builds a new list canvas.
        showScreen(2);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    // 1 shows the reader canvas, 2 the book list; other values are ignored
    public final void showScreen(int screen) {
        switch (screen) {
            case 1:
                // Dropping the other screen's reference keeps only one canvas held.
                listScreen = null;
                readerScreen = new BookReaderCanvas(this);
                Display.getDisplay(this).setCurrent(readerScreen);
                break;

            case 2:
                readerScreen = null;
                listScreen = new BookReaderCanvas(this);
                listScreen.ensureAutoStore();
                Display.getDisplay(this).setCurrent(listScreen);
                break;
        }
    }
}
