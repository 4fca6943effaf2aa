/*
 * Tests Parser against real .xls workbooks written with JExcelAPI, either in a per-test temporary
 * folder or under target/test/data/, where the parser looks for them relative to the caller's bin/
 * folder. Each test first calls open, which builds the parser into the shared field and captures
 * what Parser's logger records during construction. The tests then exercise reading a sheet map or
 * an ordered row list, URL parsing, loading a UI map with its test data, and finding a class's
 * folder.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserTest {
    // Maven compiles this class into target/test/bin/, so its data/ folder is target/test/data/.
    private static final File PROJECT = new File("target/test").getAbsoluteFile();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a workbook of sheets given as name, rows, name, rows, ... */
    private static String book(File file, Object... sheets) throws Exception {
        file.getParentFile().mkdirs();
        WritableWorkbook w = Workbook.createWorkbook(file);
        // Sheets alternate name and rows, so s steps by two and s / 2 keeps them in the given
        // order: "login", LOGIN, "menu", rows gives sheet indexes 0 and 1.
        for (int s = 0; s < sheets.length; s += 2) {
            WritableSheet sheet = w.createSheet((String) sheets[s], s / 2);
            String[][] rows = (String[][]) sheets[s + 1];
            // Label takes column then row; a short row such as {"2", "Pass", "old"} simply has no
            // cell in column 3.
            for (int j = 0; j < rows.length; j++)
                for (int i = 0; i < rows[j].length; i++)
                    sheet.addCell(new Label(i, j, rows[j][i]));
        }
        // The workbook reaches disk only through write followed by close.
        w.write();
        w.close();
        return file.getPath();
    }

    /**
     * Set by open; JUnit makes a new ParserTest for each test, so no parser carries over.
     */
    private Parser parser;

    /** Opens the parser of a URL as a caller in bin/ does, and gives what it logged. */
    private List<LogRecord> open(String url) {
        final List<LogRecord> log = new ArrayList<LogRecord>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { log.add(record); }
            public void flush() {}
            public void close() {}
        };
        // The handler is attached to the logger named after Parser and removed in finally, so a
        // later test never collects these records, even if the constructor throws.
        Logger logger = Logger.getLogger(Parser.class.getName());
        logger.addHandler(handler);
        try {
            // Passing ParserTest.class makes the parser resolve data/ beside this class's bin/
            // folder.
            parser = new Parser(url, ParserTest.class);
        } finally {
            logger.removeHandler(handler);
        }
        return log;
    }

    /**
     * Row 0 and column 0 are headings the parser skips; "Pass" and "pass" collide once lowercased,
     * and the short rows test padding.
     */
    private static final String[][] LOGIN = {
        {"#", "name", "value", "more"},
        {"1", "UserName", "id=user", "alt"},
        {"2", "Pass", "old"},
        {"3", "pass", "new"}};

    @Test
    public void readSkipsRowAndColumnZeroAndKeysOnLowercasedColumnOne() throws Exception {
        open("");
        parser.setInputFile(book(tmp.newFile("ui.xls"), "login", LOGIN, "menu", new String[][] {
            {"#", "name"}, {"1", "Home"}}));
        // Sheet name, then lowercased column-1 key, then the cells after it.
        HashMap<String, HashMap<String, Vector<String>>> map = parser.read();

        assertEquals(2, map.size());
        HashMap<String, Vector<String>> login = map.get("login");
        assertEquals(2, login.size());
        assertEquals(Arrays.asList("id=user", "alt"), login.get("username"));
        // Both "Pass" rows key to "pass" and the later row wins; LOGIN is four columns wide, so
        // its missing fourth cell reads as "".
        assertEquals(Arrays.asList("new", ""), login.get("pass"));
        // The menu sheet is only two columns wide, so Home has no cells after its key.
        assertEquals(Collections.emptyList(), map.get("menu").get("home"));
    }

    @Test
    public void readEvironmentKeepsEveryRowInOrderWithItsKey() throws Exception {
        open("");
        parser.setInputFile(book(tmp.newFile("env.xls"), "login", LOGIN));

        // Unlike read, the key keeps its case, is listed first, and the duplicate rows both stay.
        assertEquals(Collections.singletonMap("login", Arrays.asList(
            Arrays.asList("UserName", "id=user", "alt"),
            Arrays.asList("Pass", "old", ""),
            Arrays.asList("pass", "new", ""))), parser.readEvironment());
    }

    @Test
    public void readOfAFileThatIsNoWorkbookThrows() throws Exception {
        open("");
        File text = tmp.newFile("notes.xls");
        Files.write(text.toPath(), "not a workbook".getBytes("UTF-8"));
        parser.setInputFile(text.getPath());

        try {
            parser.read();
            fail("a file that is no workbook was read");
        } catch (IOException expected) {
            // The parser wraps jxl's BiffException in an IOException.
            assertTrue(expected.getCause() instanceof BiffException);
        }
    }

    @Test
    public void parseUrlDropsSchemeAndWwwAndLowercases() {
        open("");
        assertEquals("example.com/login", parser.parseUrl("http://www.Example.com/Login"));
    }

    @Test
    public void constructorOpensTheUiMapOfTheUrlAndTheTestDataItNames() throws Exception {
        book(new File(PROJECT, "data/testdata/login.xls"), "users", new String[][] {
            {"#", "name", "password"}, {"1", "Admin", "secret"}});
        // The UI map's path is data/uimap/ plus the parsed URL plus ".xls"; its datamap row
        // "testdata" gives the test data path in column 2.
        book(new File(PROJECT, "data/uimap/example.com/login.xls"), "datamap", new String[][] {
            {"#", "name", "file"}, {"1", "testdata", "data/testdata/login.xls"}}, "login", LOGIN);

        // An empty log means the mixed-case URL resolved to this file without error.
        assertEquals(Collections.emptyList(), open("http://www.Example.com/Login"));
        // getUI gives the first cell after the key: "id=user" from {"id=user", "alt"}.
        assertEquals("id=user", parser.getUI("login", "username"));
        assertEquals("secret", parser.getData("users", "admin"));
    }

    @Test
    public void aMissingOrEmptyTestdataEntryReadsNoTestData() throws Exception {
        // Empty file cell, no file column, no testdata row, and no datamap sheet at all.
        Object[][] uimaps = {
            {"datamap", new String[][] {{"#", "name", "file"}, {"1", "testdata", ""}}, "login", LOGIN},
            {"datamap", new String[][] {{"#", "name"}, {"1", "testdata"}}, "login", LOGIN},
            {"datamap", new String[][] {{"#", "name", "file"}, {"1", "other", "x.xls"}}, "login", LOGIN},
            {"login", LOGIN}};
        for (int i = 0; i < uimaps.length; i++) {
            book(new File(PROJECT, "data/uimap/example.com/home" + i + ".xls"), uimaps[i]);

            // None of these four cases is logged as an error.
            assertEquals(Collections.emptyList(), open("example.com/home" + i));
            assertEquals("id=user", parser.getUI("login", "username"));
            try {
                // With no test data read, getData throws NullPointerException.
                parser.getData("users", "admin");
                fail("test data was read");
            } catch (NullPointerException expected) {
            }
        }
    }

    @Test
    public void aMissingUiMapIsLoggedNotThrown() {
        List<LogRecord> log = open("http://www.example.com/missing");

        // The missing file is logged once at SEVERE, and the constructor still returns.
        assertEquals(1, log.size());
        assertEquals(Level.SEVERE, log.get(0).getLevel());
        assertTrue(log.get(0).getThrown() instanceof FileNotFoundException);
    }

    /**
     * Its compiled bytes are defined again below under another code source.
     */
    public static class Caller {}

    @Test
    public void getPathGivesTheClassFolderDroppingOnlyTheSlashBeforeADriveLetter() throws Exception {
        open("");
        // On a Unix-style path the leading slash stays.
        assertEquals(new File(PROJECT, "bin").getPath() + "/", parser.getPath(ParserTest.class));

        // The same class, as if loaded from a Windows folder.
        final byte[] code = Files.readAllBytes(new File(PROJECT, "bin/ParserTest$Caller.class").toPath());
        final ProtectionDomain windows = new ProtectionDomain(
            new CodeSource(new URL("file:/C:/proj/bin/"), (Certificate[]) null), null);
        // A null parent means the application class path is never asked for ParserTest$Caller, so
        // findClass defines it with the Windows code source.
        ClassLoader loader = new ClassLoader(null) {
            protected Class<?> findClass(String name) {
                return defineClass(name, code, 0, code.length, windows);
            }
        };
        // The location's path "/C:/proj/bin/" loses only its slash before the drive letter.
        assertEquals("C:/proj/bin/", parser.getPath(loader.loadClass("ParserTest$Caller")));
    }
}
