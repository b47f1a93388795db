/*
 * Keeps the application's settings in one static Properties table. The table is read from pam.ini
 * in a per-user directory under APPDATA and rewritten in full after each property change. At
 * startup, copyIniFilesToAppDirectory creates that directory and seeds pam.ini from a template or
 * an all-users copy. loadIniFile then fills the table, and setDefaultLanguage, which reads the
 * table, must come after it. Typed getters turn stored strings into booleans, enums and optional
 * integers with their own defaults, while other helpers resolve ini and database paths and set
 * localized JFileChooser texts through UIManager. Failures to load or write pam.ini show a
 * bilingual dialog and end the process.
 */
package de.velribex.pam;

import de.velribex.pam.gui.PAMFrame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * An enum with no constants and a private constructor, so it is never instantiated and serves only
 * as a holder for static state and methods.
 */
public enum Config {
    ;

    /**
     * The working directory of the JVM at class initialization, not necessarily where the jar
     * lies.
     */
    public static final Path INSTALLPATH = Path.of(System.getProperty("user.dir"));
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String DEFAULT_LOOK_AND_FEEL = "flat-light";
    /**
     * Keys inside pam.ini; the matching defaults apply whenever the key is absent.
     */
    private static final String LOOK_AND_FEEL = "lookandfeel";
    private static final String LANGUAGE = "language";
    private static final String LANGUAGE_CODE_FOR_GERMAN = "de";

    /**
     * Bare file names without a parent; they are resolved against either ini directory, and
     * copyFileAround also uses them relative to the working directory for the template.
     */
    private static final Path PAMINIPATH = Path.of("pam.ini");
    private static final Path DATABASEINIPATH = Path.of("databases.ini");
    private static final Path DATABASEJSONPATH = Path.of("databases.json");
    private static final Path PASSWORDINIPATH = Path.of("password.ini");

    private static final Path SUBPATH = Path.of("KTP", "PAM2.1");

    private static final Logger LOGGER = Utils.getLogger(Config.class);

    /**
     * Built once at class initialization from the PUBLIC environment variable; for example PUBLIC
     * "C:\Users\Public" gives "C:\Users\Public\Documents\KTP\PAM\Databases".
     */
    public static final Path DATABASEPATH = Path.of(System.getenv("PUBLIC"), "Documents", "KTP", "PAM", "Databases");

    /**
     * The single table that all getters read and all setters write; before loadIniFile runs,
     * getters see only their own defaults or null.
     */
    private static Properties props = new Properties();

    private Config() {
    }

    /**
     * Picks the shared settings root by comparing the lower-cased os.name exactly with the three
     * listed names; any other name takes the last branch.
     */
    private static String getAllUsersDirectory() {
        String appDirectory = System.getenv("APPDATA");
        String allUsersDirectory = System.getenv("ALLUSERSPROFILE");
        String os = System.getProperty("os.name").toLowerCase();
        // In Windows Vista & 7, different path
        if (os.equals("windows 7") || os.equals("windows vista")) {
            allUsersDirectory = System.getenv("ALLUSERSPROFILE");
            return allUsersDirectory;
        } else if (os.equals("linux")) {
            return "/home";
        } else {
            // Append the last segment of APPDATA to ALLUSERSPROFILE
            int length = appDirectory.length();
            int number = 0;
            // Scans every character and keeps the index of the last slash or backslash, so mixed
            // separators are handled; with none found, number stays 0 and the whole APPDATA value
            // is appended.
            for (int x = 0; x <= length - 1; x++) {
                String read = appDirectory.substring(x, x + 1);
                if (read.equals("\\") || read.equals("/")) {
                    number = x;
                }
            }
            allUsersDirectory = allUsersDirectory + appDirectory.substring(number, length);
            LOGGER.info("ALLUSERSDIRECTORY: " + allUsersDirectory);
            return allUsersDirectory;
        }
    }

    public static Path getDatabasePath() {
        return DATABASEPATH;
    }

    private static String getConfigPath() {
        return System.getenv("APPDATA");
    }

    public static String getAppDirectoryForPAM() {
        // The ini directory with a trailing platform separator, since callers append file names.
        // For example, APPDATA "C:\AppData" on Windows gives "C:\AppData\KTP\PAM2.1\".
        return getIniDirectory(true) + File.separator;
    }

    /**
     * True selects the per-user APPDATA root, false the all-users root; both get the same
     * KTP\PAM2.1 suffix, so the two ini sets mirror each other.
     */
    private static Path getIniDirectory(boolean appDirectory) {
        Path path = appDirectory ? getAppDirectoryPath() : getAllUsersDirectoryPath();
        return path.resolve(SUBPATH);
    }

    private static Path getAppDirectoryPath() {
        return Paths.get(getConfigPath());
    }

    private static Path getAllUsersDirectoryPath() {
        return Paths.get(getAllUsersDirectory());
    }

    private static Path getPamIniPath(boolean appDirectory) {
        return getIniDirectory(appDirectory).resolve(PAMINIPATH);
    }

    public static Path getDatabaseIniPath(boolean appDirectory) {
        return getIniDirectory(appDirectory).resolve(DATABASEINIPATH);
    }

    /**
     * Unlike the ini getters, this has no all-users variant and always points into the APPDATA
     * directory.
     */
    public static Path getDatabaseJsonPath() {
        return getIniDirectory(true).resolve(DATABASEJSONPATH);
    }

    public static Path getPasswordIniPath(boolean appDirectory) {
        return getIniDirectory(appDirectory).resolve(PASSWORDINIPATH);
    }

    /**
     * Seeds a missing per-user file and leaves an existing one untouched, so user edits survive
     * restarts. The template is resolved from the bare name, i.e. relative to the working
     * directory.
     */
    private static void copyFileAround(Path file) throws IOException {
        var templateFile = toTemplatePath(file);
        var allUsersLocation = getIniDirectory(false).resolve(file);
        var appDataLocation = getIniDirectory(true).resolve(file);

        if (Files.notExists(appDataLocation)) {
            // An all-users copy first overwrites the template, so it wins over the shipped
            // template; the per-user copy then always comes from the template, and a missing
            // template makes the copy throw.
            if (Files.exists(allUsersLocation)) {
                Files.copy(allUsersLocation, templateFile, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.copy(templateFile, appDataLocation, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Only the file name changes and the parent is kept; for the bare name pam.ini this yields
     * pam.in_.
     */
    private static Path toTemplatePath(Path path) {
        var iniName = path.getFileName().toString();
        // Replace the last character of the file name with "_".
        var templateName = iniName.substring(0, iniName.length() - 1) + "_";
        return path.resolveSibling(templateName);
    }

    /**
     * Directories are created before copying because Files.copy does not create missing parents;
     * createDirectories does nothing when they already exist.
     */
    public static void copyIniFilesToAppDirectory() {
        try {
            Path iniDirectory = getIniDirectory(true);
            Files.createDirectories(iniDirectory);
            Files.createDirectories(iniDirectory.resolve("ImportFilter"));
            // Only pam.ini is seeded here; the database and password ini files are not copied by
            // this method.
            copyFileAround(PAMINIPATH);
            LOGGER.info("ini files could be copied");
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to copy ini files!", e);
        }
    }

    /**
     * Properties.load adds to the existing table, so keys from an earlier load stay unless the
     * file overrides them.
     */
    private static void loadIniFile(Path path) {
        try (InputStream inStream = Files.newInputStream(path)) {
            props.load(inStream);
            loadStringResources();
            LOGGER.info("Load ini files and language specific ressources successful.");
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Encountered Exception", e);
            String msg = "Die Initialisierungsdatei konnte nicht geladen werden.\n" +
                    "Das Programm wird beendet.\n\n" + "Error loading ini file.\n" + "Application will be closed.";
            JOptionPane.showMessageDialog(PAMFrame.pamFrame, msg, "PAM", JOptionPane.ERROR_MESSAGE);
            LOGGER.log(Level.WARNING, "Failed to load ini files!", e);
            // Exit code 1 marks an unreadable ini file and code 2 below marks missing language
            // resources, letting a launcher tell the two apart.
            System.exit(1);
        } catch (MissingResourceException me) {
            String msg = "Die sprachspezifischen Ressourcen können nicht geladen werden.\n" +
                    "Das Programm wird beendet.\n\n" + "Language resources cannot be loaded.\n" +
                    "Application will be closed.";
            JOptionPane.showMessageDialog(PAMFrame.pamFrame, msg, "PAM", JOptionPane.ERROR_MESSAGE);
            LOGGER.log(Level.WARNING, "Failed to load language specific ressources!", me);
            System.exit(2);
        }
    }

    public static void loadIniFile() {
        loadIniFile(getPamIniPath(true));
    }

    /**
     * Writes the whole table, not just the changed key, and replaces the file's previous contents;
     * store also adds a comment line and a timestamp line before the entries.
     */
    private static void writeIniFile(Path path) {
        OutputStream outStream = null;
        try {
            outStream = Files.newOutputStream(path);
            props.store(outStream, "");
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Encountered Exception", e);
            String msg = "Die Initialisierungsdatei konnte nicht geladen werden.\n" +
                    "Das Programm wird beendet.\n\n" + "Error loading ini file.\n" + "Application will be closed.";
            JOptionPane.showMessageDialog(null, msg, "PAM", JOptionPane.ERROR_MESSAGE);
            // A failed write ends the process the same way a failed load does, so any setter can
            // terminate the application.
            System.exit(1);
        } catch (MissingResourceException me) {
            String msg = "Die sprachspezifischen Ressourcen können nicht geladen werden.\n" +
                    "Das Programm wird beendet.\n\n" + "Language resources cannot be loaded.\n" +
                    "Application will be closed.";
            JOptionPane.showMessageDialog(PAMFrame.pamFrame, msg, "PAM", JOptionPane.ERROR_MESSAGE);
            System.exit(2);
        } finally {
            try {
                if (outStream != null) outStream.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Encountered Exception", e);
            }
        }
    }

    private static void writeIniFile() {
        writeIniFile(getPamIniPath(true));
    }

    private static void loadStringResources() throws MissingResourceException {
        props.getProperty(LANGUAGE, DEFAULT_LANGUAGE);
    }

    public static String getLanguage() {
        return props.getProperty(LANGUAGE, DEFAULT_LANGUAGE);
    }

    public static void setLanguage(String language) {
        props.setProperty(LANGUAGE, language);
        writeIniFile();
    }

    public enum PamLookAndFeel {METAL, WINDOWS, FLAT_LIGHT}

    /**
     * Only "win" and "flat-light" are recognized; "metal" and any unknown or misspelled value fall
     * to METAL, while a missing key gives FLAT_LIGHT via the default.
     */
    public static PamLookAndFeel getLookAndFeel() {
        String lafName = props.getProperty(LOOK_AND_FEEL, DEFAULT_LOOK_AND_FEEL);

        return switch (lafName) {
            case "win" -> PamLookAndFeel.WINDOWS;
            case "flat-light" -> PamLookAndFeel.FLAT_LIGHT;
            default -> PamLookAndFeel.METAL;
        };
    }

    /**
     * Inverse of getLookAndFeel; the switch covers all three constants, so every value
     * round-trips.
     */
    public static void setLookAndFeel(PamLookAndFeel lookandfeel) {
        String lafName = switch (lookandfeel) {
            case METAL -> "metal";
            case WINDOWS -> "win";
            case FLAT_LIGHT -> "flat-light";
        };
        props.setProperty(LOOK_AND_FEEL, lafName);
        writeIniFile();
    }

    public static String getLastGraphicExportPath() {
        return props.getProperty("LastGraphicExportPath");
    }

    public static void setLastGraphicExportPath(String path) {
        props.setProperty("LastGraphicExportPath", path);
        writeIniFile();
    }

    public static String getLastExportPath() {
        return props.getProperty("LastExportPath");
    }

    public static void setLastExportPath(String path) {
        props.setProperty("LastExportPath", path);
        writeIniFile();
    }

    public static String getLastImportPath() {
        return props.getProperty("LastImportPath");
    }

    public static void setLastImportPath(String path) {
        props.setProperty("LastImportPath", path);
        writeIniFile();
    }

    public static String getMaterialPreview() {
        return props.getProperty("materialPreview", "long");
    }

    public static void setMaterialPreview(String preview) {
        props.setProperty("materialPreview", preview);
        writeIniFile();
    }

    /**
     * True only for the exact stored text "true"; a missing key, "TRUE" or "yes" read as false.
     */
    public static boolean getStabilityIndex() {
        return Objects.equals("true", props.getProperty("StabilityIndex"));
    }

    public static void setStabilityIndex(boolean stabilityIndex) {
        props.setProperty("StabilityIndex", stabilityIndex ? "true" : "false");
        writeIniFile();
    }

    @Deprecated
    public static String getLastUser(int id) {
        // The key is built from the id, e.g. id 3 reads "lastUser3"; a missing entry gives an
        // empty string, not null.
        return props.getProperty("lastUser" + id, "");
    }

    /**
     * A missing key yields an empty Optional without calling the parser; otherwise the result is
     * whatever Utils.tryParseInt returns for the stored text.
     */
    public static Optional<Integer> getCaptionFontSize() {
        return Optional.ofNullable(props.getProperty("CaptionFontSize")).flatMap(Utils::tryParseInt);
    }

    public static Optional<Integer> getLegendFontSize() {
        return Optional.ofNullable(props.getProperty("LegendFontSize")).flatMap(Utils::tryParseInt);
    }

    public static Optional<Integer> getAxeslabilingFontSize() {
        return Optional.ofNullable(props.getProperty("AxesLabilingFontSize")).flatMap(Utils::tryParseInt);
    }

    public static Optional<Integer> getAxesUnitsFontSize() {
        return Optional.ofNullable(props.getProperty("AxesUnitsFontSize")).flatMap(Utils::tryParseInt);
    }

    public static boolean getDatabaseSelectPanel() {
        return Objects.equals("true", props.getProperty("showDatabaseSelectMenu"));
    }

    public static void setDatabaseSelectPanel(boolean set) {
        props.setProperty("showDatabaseSelectMenu", set ? "true" : "false");
        writeIniFile();
    }

    public static String getLastExportFilter() {
        return props.getProperty("LastExportFilter");
    }

    public static void setLastExportFilter(String filterName) {
        props.setProperty("LastExportFilter", filterName);
        writeIniFile();
    }

    /**
     * Unlike the exact comparisons elsewhere, this is a substring test, so a value such as "true "
     * with a trailing space still counts as true.
     */
    public static boolean getScaleGraphicRelativeToResolution() {
        String result = props.getProperty("ScaleGraphicRelativeToResolution");
        if (result == null) {
            return false;
        }
        return result.contains("true");
    }

    public static void setScaleGraphicRelativeToResolution(boolean selected) {
        // Concatenation stores exactly "true" or "false".
        props.setProperty("ScaleGraphicRelativeToResolution", "" + selected);
        writeIniFile();
    }

    public static String getLastProtocolImportFilter() {
        return props.getProperty("LastProtocolImportFilter");
    }

    public static void setLastProtocolImportFilter(String importFilterName) {
        props.setProperty("LastProtocolImportFilter", importFilterName);
        writeIniFile();
    }

    /**
     * Inverted default: a missing key means reachable, and only the exact text "false" turns this
     * off.
     */
    public static boolean getExpectServerIsReachable() {
        return !Objects.equals("false", props.getProperty("expectServerIsReachable"));
    }

    public static boolean getExpectDatabaseIsReachable() {
        return Objects.equals("true", props.getProperty("expectDatabaseIsReachable"));
    }

    public static boolean getAddPortnumberToConnection() {
        return Objects.equals("true", props.getProperty("addPortnumberToConnection"));
    }

    public static int getLinien() {
        // No default is given, so a missing key reaches parseInt as null and a non-numeric value
        // also throws NumberFormatException.
        return Integer.parseInt(props.getProperty("linien"));
    }

    public static String getE() {
        return props.getProperty("e");
    }

    public static String getConvergence() {
        return props.getProperty("convergence");
    }

    /**
     * These UIManager entries apply to file choosers built after the call; the create and
     * configure variants below change only the open button and the title, so calling this again
     * restores the standard texts.
     */
    public static void configureFileChooserToStandard() {
        var translation = Translation.getDefault();

        UIManager.put("FileChooser.lookInLabelText", translation.getText("SearchIn") + ":");
        UIManager.put("FileChooser.upFolderToolTipText", translation.getText("OneAreaHigher"));
        UIManager.put("FileChooser.upFolderAccessibleName", translation.getText("Higher"));
        UIManager.put("FileChooser.homeFolderToolTipText", translation.getText("Home"));
        UIManager.put("FileChooser.homeFolderAccessibleName", translation.getText("Home"));
        UIManager.put("FileChooser.newFolderToolTipText", translation.getText("CreateNewFolder"));
        UIManager.put("FileChooser.newFolderAccessibleName", translation.getText("NewFolder"));
        UIManager.put("FileChooser.listViewButtonToolTipText", translation.getText("List"));
        UIManager.put("FileChooser.listViewButtonAccessibleName", translation.getText("List"));
        UIManager.put("FileChooser.detailsViewButtonToolTipText", translation.getText("Details"));
        UIManager.put("FileChooser.detailsViewButtonAccessibleName", translation.getText("Details"));
        UIManager.put("FileChooser.cancelButtonText", translation.getText("OptionCancel"));
        UIManager.put("FileChooser.cancelButtonToolTipText", translation.getText("CancelTheChoice"));
        UIManager.put("FileChooser.openButtonText", translation.getText("Open"));
        UIManager.put("FileChooser.openButtonToolTipText", translation.getText("OpenTheChoice"));
        UIManager.put("FileChooser.fileNameLabelText", translation.getText("FileName") + ":");
        UIManager.put("FileChooser.filesOfTypeLabelText", translation.getText("FileType") + ":");
        UIManager.put("FileChooser.acceptAllFileFilterText", translation.getText("AllFiles") + " (*.*)");
        UIManager.put("FileChooser.openDialogTitleText", translation.getText("Open"));
    }

    public static void configureFileChooserToCreateDatabase() {
        var translation = Translation.getDefault();

        UIManager.put("FileChooser.openButtonText", translation.getText("OptionCreate"));
        UIManager.put("FileChooser.openButtonToolTipText", translation.getText("DatabaseCreate"));
        UIManager.put("FileChooser.openDialogTitleText", translation.getText("OptionCreate"));
    }

    public static void configureFileChooserToConfigureDatabase() {
        var translation = Translation.getDefault();

        UIManager.put("FileChooser.openButtonText", translation.getText("OptionConfigure"));
        UIManager.put("FileChooser.openButtonToolTipText", translation.getText("DatabaseConfigure"));
        UIManager.put("FileChooser.openDialogTitleText", translation.getText("OptionConfigure"));
    }

    /**
     * Runs its body only while firstStart is missing or not exactly "false", so it takes effect
     * once per ini file. It must follow loadIniFile, or the stored flag is not yet visible.
     */
    public static void setDefaultLanguage() {
        if (isFirstStart()) {
            // Compares only the language part, so any German locale (de_AT, de_CH, de_DE) selects
            // "de", and every other locale selects "en".
            if (Locale.getDefault().getLanguage().equals(Locale.GERMANY.getLanguage())) {
                setLanguage(LANGUAGE_CODE_FOR_GERMAN);
            } else {
                setLanguage(DEFAULT_LANGUAGE);
            }
            // Clearing the flag after setLanguage means the file is written twice, and a later
            // start keeps the language the user chose.
            setFirstStart(false);
        }
    }

    private static boolean isFirstStart() {
        return !Objects.equals("false", props.getProperty("firstStart"));
    }

    private static void setFirstStart(boolean set) {
        props.setProperty("firstStart", set ? "true" : "false");
        writeIniFile();
    }

    /**
     * Creates the shared database folder with all parents; an existing folder is not an error, and
     * any other failure is only logged.
     */
    public static void createDatabasePath() {
        try {
            Files.createDirectories(DATABASEPATH);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Encountered exception", e);
        }
    }
}
