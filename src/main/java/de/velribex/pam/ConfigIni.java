/*
 * Reads two comma-separated text files located through Config: a database list, which becomes
 * DatabaseListEntry values, and a password list, which becomes PasswordIniElement rows that
 * getSavedPassword searches by database id and user. Each call reopens its file, so results
 * reflect the file's current content and nothing is cached. Lines that do not fit the expected
 * layout are skipped silently. A read failure is logged and shown in an error dialog, and the rows
 * read up to that point are returned.
 */
package de.velribex.pam;

import de.velribex.pam.gui.PAMFrame;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

@Deprecated
public class ConfigIni {
    /**
     * One row of the password file; getAllDataAsString joins the fields back with commas, so id 3,
     * user "admin", password "pw" gives "3,admin,pw".
     */
    public record PasswordIniElement(int dbId, String user, String password) {
        public String getAllDataAsString() {
            return dbId + "," + user + "," + password;
        }
    }

    private static final Logger LOGGER = Utils.getLogger(ConfigIni.class);

    private static ArrayList<DatabaseListEntry> readDatabaseIni() {
        ArrayList<DatabaseListEntry> databaseList = new ArrayList<>();
        // Supplies ids for lines that have no id or an unparsable one, handing out 1, 2, 3 and so
        // on in line order.
        AtomicInteger nextNewId = new AtomicInteger(1);
        // Files.lines decodes lazily, so an encoding or read error during iteration arrives as
        // UncheckedIOException, which the catch below handles alongside IOException.
        try (Stream<String> iniLines = Files.lines(Config.getDatabaseIniPath(true), Utils.NATIVE_ENCODING)) {
            for (String line : Utils.asIterable(iniLines)) {
                Matcher matcher = DatabaseListEntry.INI_PATTERN.matcher(line);
                if (!matcher.matches()) {
                    continue;
                }
                String savedName = matcher.group("name");
                Optional<String> idString = Optional.ofNullable(matcher.group("id"));
                String server = matcher.group("server");
                String url = matcher.group("url");
                // skip duplicate entries
                if (databaseList.stream().anyMatch(entry -> entry.hasEncodedUrlAndServer(url, server))) {
                    continue;
                }
                // An id of "7" yields 7; a missing id, or text such as "x7", falls back to the
                // next counter value.
                int id = idString.flatMap(s -> {
                    try {
                        return Optional.of(Integer.parseInt(s));
                    }
                    catch (NumberFormatException e) {
                        return Optional.<Integer>empty();
                    }
                }).orElseGet(nextNewId::getAndIncrement);
                // make the name unique by appending a counter
                String uniqueName;
                // Appends the first free counter from 2 upward: if "Test" and "Test (2)" are
                // already taken, a third "Test" line becomes "Test (3)".
                if (databaseList.stream().anyMatch(entry -> Objects.equals(entry.name(), savedName))) {
                    int nameCount = 2;
                    while (true) {
                        String nameCandidate = String.format("%s (%d)", savedName, nameCount);
                        if (databaseList.stream().noneMatch(entry -> Objects.equals(entry.name(), nameCandidate))) {
                            uniqueName = nameCandidate;
                            break;
                        }
                        nameCount++;
                    }
                }
                else {
                    uniqueName = savedName;
                }
                databaseList.add(new DatabaseListEntry(id, uniqueName, server, url));
            }
        }
        catch (IOException | UncheckedIOException e) {
            // Entries parsed before the failure stay in the returned list.
            LOGGER.log(Level.WARNING, "Encountered exception", e);
            JOptionPane.showMessageDialog(PAMFrame.pamFrame, Translation.getDefault().getText("FailureWhenReadingFromDatabaselist"), null,
                                          JOptionPane.ERROR_MESSAGE);
        }
        return databaseList;
    }

    public static List<DatabaseListEntry> getDatabases() {
        return ConfigIni.readDatabaseIni();
    }

    private static List<PasswordIniElement> readPasswordIni() {
        ArrayList<PasswordIniElement> passwordIniElements = new ArrayList<>();
        try (FileReader in = new FileReader(Config.getPasswordIniPath(true).toString(), Utils.NATIVE_ENCODING);
                BufferedReader inBuffer = new BufferedReader(in)) {
            String split[];
            String row;
            int number;
            while ((row = inBuffer.readLine()) != null) {
                // split drops trailing empty fields, so "3,admin," has only two parts and is
                // skipped. Fields after the third are ignored, so a password containing a comma is
                // cut off at it.
                split = row.split(",");
                if (split.length < 3) {
                    continue;
                }
                try {
                    number = Integer.parseInt(split[0]);
                }
                catch (NumberFormatException e) {
                    continue;
                }
                String user = split[1];
                String password = split[2];
                // The blank checks use trimmed copies, but the untrimmed user and password are
                // what get stored and later compared.
                if ((user.trim().equals("")) || (password.trim().equals(""))) {
                    continue;
                }
                passwordIniElements.add(new PasswordIniElement(number, user, password));
            }
        }
        catch (IOException e) {
            LOGGER.log(Level.WARNING, "Encountered exception", e);
            JOptionPane.showMessageDialog(PAMFrame.pamFrame, Translation.getDefault().getText("FailureWhenReadingFromDatabaselist"), null,
                                          JOptionPane.ERROR_MESSAGE);
        }

        return passwordIniElements;
    }

    /**
     * Rereads the password file on each call and returns the first password whose id and user
     * match exactly, or "" when none matches or the file could not be read.
     */
    public static String getSavedPassword(final int dbId, final String databaseUser) {
        List<PasswordIniElement> passwords = readPasswordIni();
        return passwords.stream()
                .filter(p -> p.dbId() == dbId && Objects.equals(p.user(), databaseUser))
                .map(p -> p.password())
                .findFirst()
                .orElse("");
    }
}
