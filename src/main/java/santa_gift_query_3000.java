/*
 * Opens a SQLite database, records the distinct kid names in santa_gifts, looks up one gift by a
 * name read from standard input, then rechecks the table. A hint is printed only when no row has a
 * gift other than 'coal' and the distinct name set equals the one recorded before the lookup. The
 * hint is built by joining two Base64 pieces and decoding them. The name snapshot must be taken
 * before the lookup, because the later check compares against it.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class santa_gift_query_3000 {
    /**
     * First part of the Base64 text; decodeHint appends the suffix, and only the joined string is
     * decoded.
     */
    private static final String ENCODED_PREFIX = "SFNDVEZ7M3Yzcnlv"; // Partial Base64 encoding
    /**
     * The path is relative, so the database file is resolved against the working directory.
     */
    private static final String DB_URL = "jdbc:sqlite:santa_db"; // SQLite database URL

    public static void main(String[] args) {
        Scanner scanner = new Scanner(System.in);

        // try-with-resources closes the connection on every path out of main; any exception,
        // including one from the integrity queries, is printed rather than rethrown.
        try (Connection conn = connectToDatabase()) {
            System.out.println(" ");
            System.out.println(" ");
            System.out.println("Welcome to Santa's Gift Database!");
            System.out.println(" ");
            System.out.println("processing...");

            if (conn != null) {
                System.out.println("Connected to Santa's Gift Database...");
                // Gather original data for integrity check
                Set<String> originalNames = getUniqueNames(conn);
                System.out.println("Gathered all unique names for integrity check.");
                System.out.println("Setup complete.");
                System.out.println(" ");
                // Prompt user to enter a kid's name to query the gift
                System.out.print("Enter the name of a kid to see their current registered gift: ");
                String kidName = scanner.nextLine();
                // The name is bound as a parameter, so its text is matched literally against
                // kid_name.
                showGiftForKid(conn, kidName);

                // Ensure integrity after query
                System.out.println("Ensuring integrity after query...");
                if (checkForCoal(conn, originalNames)) {
                    System.out.println("Congrats, you ruined christmas for everyone.. Santa wanna give you coal?? Well fuck him. Coal for everybody!!");
                    System.out.println("Hope you enjoyed the challenges: "+"   "+decodeHint());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Connect to the SQLite database
    private static Connection connectToDatabase() throws SQLException {
        return DriverManager.getConnection(DB_URL);
    }

    // Query to show the gift a specific kid is getting
    private static void showGiftForKid(Connection conn, String kidName) {
        String query = "SELECT gift FROM santa_gifts WHERE kid_name = ?";

        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, kidName);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first matching row is printed; if several rows share a name, the rest
                // are ignored.
                if (rs.next()) {
                    System.out.println("Gift:   " + rs.getString("gift"));
                } else {
                    System.out.println("No gift found for:  " + kidName);
                }
            }
        } catch (SQLException e) {
            System.out.println("Error querying gift: " + e.getMessage());
        }
    }

    // Query to get unique kid names
    private static Set<String> getUniqueNames(Connection conn) throws SQLException {
        String query = "SELECT DISTINCT kid_name FROM santa_gifts";
        Set<String> names = new HashSet<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                // The HashSet drops duplicates, so a name on several rows counts once, and later
                // comparisons ignore order and row counts.
                names.add(rs.getString("kid_name"));
            }
        }
        return names;
    }

    // Check whether every gift is "coal" while the set of kid names is unchanged
    private static boolean checkForCoal(Connection conn, Set<String> originalNames) throws SQLException {
        // Under SQL comparison rules, a NULL gift makes gift != 'coal' unknown, so NULL rows are
        // not counted; an empty table also yields 0.
        String giftCheckQuery = "SELECT COUNT(*) AS non_coal_count FROM santa_gifts WHERE gift != 'coal'";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(giftCheckQuery)) {
            System.out.println("Checking gift contents...");
            // COUNT(*) always returns one row, so only a zero count leads to the integrity check.
            if (rs.next() && rs.getInt("non_coal_count") == 0) {
                System.out.println("All gifts registered as coal...");
                System.out.println("Checking integrity to ensure no tampering has taken place...");
                Set<String> currentNames = getUniqueNames(conn);
                // The sets are equal only if they contain the same names. For example, {A, B}
                // before and {A, B} after passes even if a second row for A was added.
                if (currentNames.equals(originalNames)) {
                    System.out.println("All gifts are coal, and integrity check passed...");
                    return true;
                } else {
                    System.out.println("Loss of integrity, tampering detected...");
                    System.out.println("Santa will use a backup db...");
                    System.out.println("Try again with a fresh install of the db :/");
                }
            } else {
                System.out.println("noone receives coal :), all is good");
            }
        }
        return false;
    }

    // Decode the split Base64 string
    private static String decodeHint() {
        // Append the remaining encoded part to the prefix
        String encodedSuffix = "bmVfZW5qMHlfY29hbH0=";
        String encodedHint = ENCODED_PREFIX + encodedSuffix;

        // Decode Base64 to a string
        byte[] decodedBytes = Base64.getDecoder().decode(encodedHint);
        // The decoded bytes are turned into text with the platform default charset.
        return new String(decodedBytes);
    }
}
