/*
 * Tests Main end to end. Card text files become HTML pages, bracketed keys are expanded from
 * expansion files through a cache, askUser shows a folder chooser, and a failure is shown in a
 * message dialog. The Swing tests call Main on a separate thread. The test thread then polls the
 * open windows for the dialog and answers it on the event dispatch thread.
 */
package cardprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    /**
     * Gives each test its own fresh folder, which is removed afterwards. The chooser test compares
     * against its root.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static void write(File file, String text) throws Exception {
        Files.writeString(file.toPath(), text);
    }

    static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so the piece count minus one is the number
        // of matches. For example, "a<tda<td" splits into "a", "a" and "", which gives 2.
        return text.split(part, -1).length - 1;
    }

    // Waits for a showing window that holds a component of the given type.
    static <T> T find(Class<T> type) throws Exception {
        // Polls up to 200 times with 50 ms sleeps, about ten seconds, before failing.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() ? find(type, window) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Searches depth first, including the component itself, and returns the first match or null.
     */
    static <T> T find(Class<T> type, Component component) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(type, child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void writesNineCardsAPageInThreeRows() throws Exception {
        File cards = temp.newFolder("cards");
        File dest = temp.newFolder("dest");
        for (int i = 0; i < 10; i++) {
            write(new File(cards, i + ".txt"), "Card " + i + "\nText " + i + "\nMore " + i + "\n");
        }
        // This file is not a .txt file, so it must not be read as an eleventh card.
        write(new File(cards, "notes.md"), "not a card");

        Main.main(new String[] { cards.getPath(), temp.newFolder("expansions").getPath(), dest.getPath() });

        String first = Files.readString(new File(dest, "0.html").toPath());
        String second = Files.readString(new File(dest, "1.html").toPath());
        // Ten cards give nine cells in three rows on page 0 and one cell on page 1.
        assertEquals(9, count(first, "<td"));
        assertEquals(3, count(first, "<tr>"));
        assertEquals(1, count(second, "<td"));
        assertFalse(new File(dest, "2.html").exists());
        String all = first + second;
        for (int i = 0; i < 10; i++) {
            // The first line becomes the heading, and each later line becomes a paragraph.
            assertTrue(all.contains("<h3>Card " + i + "</h3>\n<p>Text " + i + "</p>\n<p>More " + i + "</p>"));
        }
    }

    @Test
    public void expandsNestedKeysReadingEachFileOnce() throws Exception {
        // The expansion cache is static and shared by all tests, so it is cleared to drop entries
        // from earlier runs.
        Main.expansions.clear();
        File expansions = temp.newFolder();
        // Only the first line is used, and the nested [amount] inside it is expanded too.
        write(new File(expansions, "damage.txt"), "[amount] damage\nnot this line");
        write(new File(expansions, "amount.txt"), "3");
        write(new File(expansions, "target.txt"), "a foe");

        assertEquals("Deal 3 damage to a foe.", Main.expand("Deal [damage] to [target].", expansions));
        // Changing the file after it was read must not change the result, which shows the cached
        // value is used.
        write(new File(expansions, "target.txt"), "changed");
        assertEquals("a foe", Main.expand("[target]", expansions));
    }

    // Answers the chooser that askUser shows with the folder, and returns the folder it opened in.
    static File choose(String prompt, File folder) throws Exception {
        AtomicReference<File> chosen = new AtomicReference<File>();
        // askUser blocks until the chooser closes, so it runs here while the test thread finds and
        // answers the chooser.
        Thread asking = new Thread(() -> chosen.set(Main.askUser(prompt)));
        asking.start();
        JFileChooser chooser = find(JFileChooser.class);
        assertEquals(prompt, chooser.getDialogTitle());
        assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
        assertEquals("Select", chooser.getApproveButtonText());
        File openedIn = chooser.getCurrentDirectory();
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(folder);
            chooser.approveSelection();
        });
        // The join is bounded so that a chooser left open makes the test fail instead of hang.
        asking.join(10000);
        assertEquals(folder, chosen.get());
        return openedIn;
    }

    @Test
    public void askUserReturnsTheChosenFolderAndOpensWhereTheLastWasLeft() throws Exception {
        File folder = temp.newFolder("chosen");
        choose("Select the folder of card definitions", folder);
        File openedIn = choose("Select the folder of expansions", folder);
        // The second chooser opens in the parent of the folder chosen before. Canonical paths make
        // the comparison robust to links in the path.
        assertEquals(temp.getRoot().getCanonicalFile(), openedIn.getCanonicalFile());
    }

    @Test
    public void showsAFailureInAMessageDialog() throws Exception {
        Main.expansions.clear();
        File cards = temp.newFolder("cards");
        // No expansion file exists for this key, so processing fails.
        write(new File(cards, "bad.txt"), "Bad\nUses [missing]\n");
        String[] args = { cards.getPath(), temp.newFolder("expansions").getPath(), temp.newFolder("dest").getPath() };
        Thread running = new Thread(() -> Main.main(args));
        running.start();

        JOptionPane pane = find(JOptionPane.class);
        assertTrue(pane.getMessage().toString().startsWith("java.io.FileNotFoundException\n"));
        // Setting a value closes the pane, which lets main return; the thread must then have
        // finished.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        running.join(10000);
        assertFalse(running.isAlive());
    }
}
