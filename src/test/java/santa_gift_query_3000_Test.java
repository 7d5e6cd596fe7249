/*
 * Tests the program end to end by building a SQLite file named santa_db in a temporary folder from
 * santa_db.sql, launching the program as a separate JVM in that folder, typing a name on its input
 * and checking what it prints. run reads output up to the "Setup complete." line, optionally
 * deletes rows through the test's own open connection, then sends the name and collects the rest.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the program as a user does: its own process, in a folder holding santa_db loaded from santa_db.sql.
class santa_gift_query_3000_Test {
    /**
     * JUnit gives each test a fresh directory, so every test starts from the unmodified script.
     */
    @TempDir
    Path dir;

    private Connection install() throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("santa_db"));
        try (Statement stmt = conn.createStatement()) {
            // Splitting on every semicolon means no statement in the script may hold a semicolon
            // inside a literal; the blank piece after the final semicolon is skipped below.
            for (String sql : Files.readString(Path.of("santa_db.sql")).split(";")) {
                if (!sql.isBlank()) {
                    stmt.executeUpdate(sql);
                }
            }
        }
        // The connection stays open so tests can change rows while the program runs; callers close
        // it with try-with-resources.
        return conn;
    }

    /**
     * The sql must contain exactly one placeholder, bound to value.
     */
    private static void update(Connection conn, String sql, String value) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, value);
            stmt.executeUpdate();
        }
    }

    // Starts the program, deletes deleteAfterSetup's rows once it prints "Setup complete.", then types the name.
    private String run(String kidName, Connection conn, String deleteAfterSetup) throws Exception {
        // Same java binary and class path as the test, run in dir; stderr is merged so errors
        // appear in the returned text.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "santa_gift_query_3000")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder lines = new StringBuilder();
        // The "Setup complete." line itself is not kept; a null line ends the loop if output stops
        // early.
        for (String line; (line = out.readLine()) != null && !line.equals("Setup complete."); ) {
            lines.append(line).append('\n');
        }
        // Deleting here changes the data only after the program's setup and before it receives the
        // name.
        if (deleteAfterSetup != null) {
            update(conn, "DELETE FROM santa_gifts WHERE kid_name = ?", deleteAfterSetup);
        }
        // Closing the writer ends the program's input after the name.
        try (Writer in = process.outputWriter()) {
            in.write(kidName + "\n");
        }
        lines.append(out.lines().collect(Collectors.joining("\n")));
        // Waiting only after all output is read keeps the process from blocking on a full pipe.
        process.waitFor();
        return lines.toString();
    }

    @Test
    void kidFromTheDatabaseGetsTheirGiftAndNooneGetsCoal() throws Exception {
        try (Connection conn = install()) {
            String out = run("Bob", conn, null);
            assertTrue(out.contains("Connected to Santa's Gift Database..."));
            assertTrue(out.contains("Gift:   train set\n"));
            assertTrue(out.contains("noone receives coal :), all is good"));
        }
    }

    @Test
    void emptyNameFindsNoGift() throws Exception {
        try (Connection conn = install()) {
            assertTrue(run("", conn, null).contains("No gift found for:  \n"));
        }
    }

    @Test
    void allCoalWithNamesUnchangedPrintsTheHint() throws Exception {
        try (Connection conn = install()) {
            update(conn, "UPDATE santa_gifts SET gift = ?", "coal");
            String out = run("Alice", conn, null);
            assertTrue(out.contains("All gifts are coal, and integrity check passed..."));
            // (?s) lets .* cross newlines; the hint needs at least one non-space character after
            // the spaces.
            assertTrue(out.matches("(?s).*\nHope you enjoyed the challenges: +\\S.*"));
        }
    }

    @Test
    void allCoalWithANameRemovedAfterSetupIsTampering() throws Exception {
        try (Connection conn = install()) {
            update(conn, "UPDATE santa_gifts SET gift = ?", "coal");
            String out = run("Alice", conn, "Bob");
            assertTrue(out.contains("Loss of integrity, tampering detected..."));
            assertFalse(out.contains("Hope you enjoyed the challenges:"));
        }
    }
}
