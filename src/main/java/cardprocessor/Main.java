/*
 * Builds printable HTML pages of cards from a folder of .txt card definitions, placing nine cards
 * per page in a 3x3 table. The three folders come from the command-line arguments, and a folder
 * dialog asks for any that are missing. In each card file, the first line becomes a heading and
 * every later line a paragraph. Bracketed keys in any line are replaced by the first line of the
 * matching expansion file, and those lines are cached for the whole run. Counters for column and
 * row decide when to close a row and when to close a page and start the next numbered file.
 */
package cardprocessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Main {

    /**
     * Remembers the directory the chooser was last showing, so each later dialog opens there.
     */
    static File lastFolder;

    static final int ROWS = 3;
    static final int COLS = 3;

    public static void main(String[] args) {
        try {
            if (args.length < 3) {
                System.out.println("Usage: java -jar CardProcessor.jar cardsFolder expansionsFolder destFolder");
            }

            // Each missing argument falls back to a dialog, so with one argument given, only the
            // last two folders are asked for.
            File cardsFolder = args.length >= 1 ? new File(args[0]) : askUser("Select the folder of card definitions");
            File expansionsFolder = args.length >= 2 ? new File(args[1]) : askUser("Select the folder of expansions");
            File destFolder = args.length >= 3 ? new File(args[2]) : askUser("Select the destination folder for the card pages");

            int currentFileN = 0;
            int currentRow = 0;
            int currentCol = 0;
            PrintWriter writer = null;

            for (File cardFile : cardsFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    return name.endsWith(".txt");
                }
            })) {
                // A null writer means no page is open, and pages are opened only when a card needs
                // one, so no empty page is written when the card count is a multiple of nine.
                if (writer == null) {
                    // Pages are named 0.html, 1.html and so on, because of the post-increment.
                    writer = new PrintWriter(new FileWriter(new File(destFolder, (currentFileN++) + ".html")));
                    writer.println("<html><table cellspacing=\"6\" style=\"padding: 0pt; margin: 0pt; border: none; width: 100%; font-size: 10pt;\"><tr>");
                }

                BufferedReader reader = new BufferedReader(new FileReader(cardFile));
                writer.println("<td valign=\"top\" style=\"width: 33%; height: 213pt; border: solid black 3pt; padding: 2pt;\">");

                writer.println("<h3>" + expand(reader.readLine(), expansionsFolder) + "</h3>");
                String line = null;
                while ((line = reader.readLine()) != null) {
                    writer.println("<p>" + expand(line, expansionsFolder) + "</p>");
                }

                writer.println("</td>");
                reader.close();

                // With ten cards, the third card ends row 0, the ninth ends row 2 and closes
                // 0.html, and the tenth card opens 1.html.
                if (++currentCol == COLS) {
                    writer.println("</tr>");
                    currentCol = 0;
                    if (++currentRow == ROWS) {
                        writer.println("</table></html>");
                        writer.close();
                        writer = null;
                        currentRow = 0;
                    } else {
                        writer.println("<tr>");
                    }
                }
            }

            // Closes a page that is only partly filled, such as 1.html holding the tenth card.
            if (writer != null) {
                writer.println("</tr>");
                writer.println("</table></font></html>");
                writer.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getClass().getName() + "\n" + e.getMessage());
        }
    }

    /**
     * Caches expansions by key name across all cards, so each expansion file is read at most once.
     */
    static HashMap<String, String> expansions = new HashMap<String, String>();

    // Replaces every [key] in the text with the first line of key.txt from the expansions folder.
    static String expand(String text, File expansionsFolder) throws FileNotFoundException, IOException {
        int start;
        int end;
        // Each pass searches from the start of the text again, so brackets inside an inserted
        // expansion are expanded as well; for example, "Deal [dmg]" with dmg.txt starting "3
        // damage" becomes "Deal 3 damage".
        while (text.contains("[")) {
            start = text.indexOf("[");
            end = text.indexOf("]", start);
            text = text.substring(0, start) + getExpansion(text.substring(start + 1, end), expansionsFolder)
                    + text.substring(end + 1);
        }
        return text;
    }

    static String getExpansion(String key, File expansionsFolder) throws FileNotFoundException, IOException {
        if (!expansions.containsKey(key)) {
            BufferedReader reader = new BufferedReader(new FileReader(new File(expansionsFolder, key + ".txt" )));
            // Only the first line of the expansion file is stored, and the rest of the file is
            // ignored.
            expansions.put(key, reader.readLine());
            reader.close();
        }
        return expansions.get(key);
    }

    static File askUser(String prompt) {
        JFileChooser chooser = new JFileChooser();
        if (lastFolder != null) {
            chooser.setCurrentDirectory(lastFolder);
        }
        chooser.setDialogTitle(prompt);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setApproveButtonText("Select");

        // Cancelling any dialog ends the program with status 7, so the return null below is never
        // reached.
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            lastFolder = chooser.getCurrentDirectory();
            return chooser.getSelectedFile();
        }

        System.exit(7);
        return null;
    }
}
