/*
 * Static helpers for a Swing desktop application: dialogs, window placement, rounding, a numeric
 * interval type, array and list joining, a listener list, exception tunnelling, date parsing and
 * logging setup. Class initialization runs in a fixed order. The formats and LOGGER are created
 * first. The static block then reads the logging configuration, and only after that resolves
 * NATIVE_ENCODING. The formatters and the listener-free helpers keep no state between calls, apart
 * from the shared dec4Format instance that round5 uses.
 */
package de.velribex.pam;

import com.formdev.flatlaf.util.SystemFileChooser;

import de.velribex.pam.calculations.UndefinedFunctionException;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Utils {
    /**
     * A record with no components, so every NoData instance equals every other; INSTANCE lets
     * callers reuse one.
     */
    public record NoData() {
        public static final NoData INSTANCE = new NoData();
    }

    /**
     * Closed interval from min to max; nothing enforces min <= max.
     */
    public record Bounds(double min, double max) {
        public static final Bounds ZERO = new Bounds(0, 0);
        /**
         * Inverted bounds: no double, including the infinities and NaN, satisfies +inf <= v <=
         * -inf, so contains is false for every input.
         */
        public static final Bounds NONE = new Bounds(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);

        /**
         * Scans the array twice, once for min and once for max; {3, -1, 7} gives (-1, 7), while an
         * empty array gives (NaN, NaN), for which contains is always false.
         */
        public static Bounds fromArray(double[] values) {
            return new Bounds(Arrays.stream(values).min().orElse(Double.NaN), Arrays.stream(values).max().orElse(Double.NaN));
        }

        /**
         * Linear interpolation: f = 0 yields min, f = 1 yields max, and values outside 0..1
         * extrapolate; for (10, 20) and f = 0.25 the result is 12.5.
         */
        public double lerp(double f) {
            return min + f * (max - min);
        }

        /**
         * Inverse of lerp: for (10, 20), v = 15 gives 0.5; when min == max the division by zero
         * gives NaN or an infinity rather than an exception.
         */
        public double unlerp(double v) {
            return (v - min) / (max - min);
        }

        /**
         * Portions are fractions fed through lerp, so (0, 100) with 0.1 and 0.9 becomes (10, 90);
         * a minPortion above maxPortion yields inverted bounds.
         */
        public Bounds betweenPercentiles(double minPortion, double maxPortion) {
            return new Bounds(this.lerp(minPortion), this.lerp(maxPortion));
        }

        /**
         * Both ends are inclusive.
         */
        public boolean contains(double v) {
            return this.min <= v && v <= this.max;
        }
    }

    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    public static final SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd.MM.yy");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static final String[] ILLEGAL_CHARACTERS = {"/", "\n", "\r", "\t", "\0", "\f", "`", "?", "*", "\\", "<", ">", "|", "\"", ":"};
    /**
     * Scientific pattern with exactly four integer digits and no fraction digits, so the mantissa
     * always carries four significant digits.
     */
    private static final DecimalFormat dec4Format = new DecimalFormat("0000E00");
    private static final Logger LOGGER = Utils.getLogger(Utils.class);
    public static final Charset NATIVE_ENCODING;

    static {
        // LOGGER is already initialized by the field order above, so loadLogConfiguration can log
        // its own failure.
        loadLogConfiguration();
        NATIVE_ENCODING = Utils.nativeEncoding();
    }

    public static void showErrorMessageDialog(Window parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Same error dialog as showErrorMessageDialog, but with the arguments reversed and any
     * Component accepted as owner.
     */
    public static void showMessageDialog(String msg, Component owner) {
        JOptionPane.showMessageDialog(owner, msg, Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarningMessage(Window parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, Translation.getDefault().getText("Warning"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * A 100-microsecond unit that delegates to MICROS, so it works on any temporal that supports
     * microseconds.
     */
    public static final TemporalUnit DECIMILLISECOND = new TemporalUnit() {
        @Override
        public Duration getDuration() {
            return Duration.ofNanos(100_000);
        }

        @Override
        public boolean isDurationEstimated() {
            return false;
        }

        @Override
        public boolean isDateBased() {
            return false;
        }

        @Override
        public boolean isTimeBased() {
            return true;
        }

        @Override
        public <R extends Temporal> R addTo(R temporal, long amount) {
            // The amount is scaled in long arithmetic, so amounts beyond about 9.2e16 wrap around.
            return ChronoUnit.MICROS.addTo(temporal, amount * 100);
        }

        @Override
        public long between(Temporal temporal1Inclusive, Temporal temporal2Exclusive) {
            // Integer division truncates toward zero: 250 µs gives 2, and -250 µs gives -2.
            return ChronoUnit.MICROS.between(temporal1Inclusive, temporal2Exclusive) / 100;
        }
    };

    /**
     * Uses the full screen size, not the usable area; for a 1920-wide screen and an 800-wide
     * window, x = (int)(1120) / 2 = 560, and a window larger than the screen gets negative
     * coordinates.
     */
    public static void center(final Window window) {
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final int x = (int) (screenSize.getWidth() - window.getSize().getWidth()) / 2;
        final int y = (int) (screenSize.getHeight() - window.getSize().getHeight()) / 2;

        window.setLocation(x, y);
    }

    /**
     * Goes through dec4Format, so four significant digits survive with half-even rounding: 123456
     * formats as "1235E02" and parses back as 123500.0.
     */
    public static double round5(double value) {
        String str = dec4Format.format(value);
        return Double.parseDouble(str);
    }

    public static double round(double value, int digits) {
        // Scales by 10^digits, rounds half up with Math.round, and scales back: round(1.25, 1)
        // computes 12.5, then 13, then 1.3. Negative digits round to tens, hundreds and so on.
        return Math.round(value * Math.pow(10., digits)) / Math.pow(10., digits);
    }

    public static double roundSignificant(double value, int digits) {
        // new BigDecimal(double) takes the exact binary value, and MathContext rounds half up:
        // (123.456, 2) gives 1.2E+2, which is 120.0. Digits = 0 means unlimited precision, a
        // negative count throws IllegalArgumentException, and NaN or an infinity make the
        // constructor throw NumberFormatException.
        BigDecimal bigA = new BigDecimal(value);
        return bigA.round(new MathContext(digits)).doubleValue();
    }

    public static String getShellName() {
        final String osName;
        osName = System.getProperty("os.name");
        // Only those two exact OS names get command.com; every other system, including non-Windows
        // ones, gets "cmd".
        return osName.equals("Windows 95") || osName.equals("Windows 98") ? "command.com"
                : "cmd";
    }

    public static String[] getIllegalCharacters() {
        // Returns the shared array itself, so a change made by any caller is seen by all later
        // callers, including replaceIllegalChars users.
        return Utils.ILLEGAL_CHARACTERS;
    }

    public static String getFileNameFromPath(String path) {
        // A path with no name elements, such as a root, has a null file name, and toString then
        // throws.
        return Paths.get(path).getFileName().toString();
    }

    public static String withoutExtension(String fileName) {
        // Removes the last dot and the non-dot characters after it: "archive.tar.gz" becomes
        // "archive.tar", "name." stays unchanged, and ".bashrc" becomes "".
        return fileName.replaceFirst("[.][^.]+$", "");
    }

    public static String limitLengthTo(int n, String s) {
        // Counts UTF-16 units, so it can split a surrogate pair; a negative n throws.
        return s.substring(0, Math.min(s.length(), n));
    }

    /**
     * Pairs a display name with a value; toString returns the name, so toString-based displays
     * such as Swing's default list renderers show the name.
     */
    public static class NamedObject<T> {
        public final T value;
        private final String name;

        public NamedObject(String name, T value) {
            this.name = name;
            this.value = value;
        }

        public T value() {
            return value;
        }

        public String name() {
            return name;
        }

        public String toString() {
            return name;
        }

        @SuppressWarnings("unchecked")
        public <U> NamedObject<U> cast(Class<U> clazz) throws ClassCastException {
            clazz.cast(value); // Check cast

            return (NamedObject<U>) this;
        }

        public static <U> NamedObject<U> fromObj(Object value, Class<U> clazz) {
            // Throws ClassCastException if value is not a NamedObject or its content fails the
            // check.
            return ((NamedObject<?>) value).cast(clazz);
        }
    }

    public static boolean isAsciiDigit(final char x) {
        return '0' <= x && x <= '9';
    }

    /**
     * Carries a checked exception through code that may only throw unchecked ones; the exception
     * is kept in the field and not passed as the cause.
     */
    public static class CheckedExceptionWrapper extends RuntimeException {
        private static final long serialVersionUID = -5030445654908241480L;
        public final Exception wrapped;

        public CheckedExceptionWrapper(Exception wrapped) {
            this.wrapped = wrapped;
        }

        @SuppressWarnings("unchecked")
        public <T extends Exception> void rethrow() throws T {
            if (wrapped instanceof RuntimeException re) {
                throw re;
            } else {
                throw (T) wrapped;
            }
        }
    }

    public static <T> T firstNonNull(T v1, T v2) {
        if (v1 != null) {
            return v1;
        } else {
            // Returns null when both arguments are null.
            return v2;
        }
    }

    /**
     * Holder whose field can be reassigned from a lambda or inner class, which can only capture
     * effectively final locals.
     */
    public static class MutableReference<T> {
        public T value;

        public MutableReference() {
            this.value = null;
        }

        public MutableReference(T value) {
            this.value = value;
        }
    }

    public static Timestamp copy(Timestamp ts) {
        // Timestamp(long) keeps only millisecond precision, so nanoseconds below one millisecond
        // are dropped in the copy.
        return ts != null ? new Timestamp(ts.getTime()) : null;
    }

    /**
     * @return some value if {@code valueIsSome.test(value)} is {@code true} else none
     */
    public static <T> Optional<T> filterValue(T value, Predicate<T> valueIsSome) {
        // Optional.of throws NullPointerException if value is null and the predicate accepts it.
        return valueIsSome.test(value) ? Optional.of(value) : Optional.empty();
    }

    /**
     * Listener list in registration order. Duplicates are kept and called once per registration,
     * and remove drops only the first matching registration.
     */
    public static class Event<T> {
        private final List<Consumer<T>> listeners = new ArrayList<>();

        public void add(Consumer<T> listener) {
            this.listeners.add(Objects.requireNonNull(listener));
        }

        public void remove(Consumer<T> listener) {
            this.listeners.remove(listener);
        }

        public void raise(T data) {
            // An exception from one listener stops the remaining ones. Adding or removing
            // listeners during raise makes ArrayList.forEach throw
            // ConcurrentModificationException.
            this.listeners.forEach(listener -> listener.accept(data));
        }
    }

    /*
     * Function that may throw a checked exception.
     */
    @FunctionalInterface
    public interface Function<T, R, E extends Throwable> {
        R apply(T input) throws E;
    }

    /**
     * Like Optional.map, but f may throw the checked X, which propagates unchanged; a null result
     * from f becomes an empty Optional.
     */
    public static <T, U, X extends Throwable> Optional<U> map(Optional<T> o, Function<T, U, X> f) throws X {
        if (o.isPresent()) {
            return Optional.ofNullable(f.apply(o.get()));
        } else {
            return Optional.empty();
        }
    }

    public static String replaceIllegalChars(String name, String[] illegalChars, String substitute) {
        for (String illegalChar : illegalChars) {
            // Replacements run in array order, so a substitute that contains a later illegal
            // string is itself replaced; "a/b:c" with "_" becomes "a_b_c".
            name = name.replace(illegalChar, substitute);
        }
        return name;
    }

    public static byte[] readAllBytes(InputStream input) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            int nBytes;
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read reports -1; the input stream is left open for
            // the caller to close.
            while ((nBytes = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, nBytes);
            }
            return output.toByteArray();
        }
    }

    public static DocumentListener makeDocumentListener(Consumer<DocumentEvent> listener) {
        // All three callbacks go to the one consumer, including changedUpdate, which reports
        // attribute changes rather than text edits.
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                listener.accept(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                listener.accept(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                listener.accept(e);
            }
        };
    }

    public static Logger getLogger(Class<?> clazz) {
        // The logger name is the fully qualified class name, so configuration entries keyed by
        // package apply to it.
        return Logger.getLogger(clazz.getName());
    }

    private static void loadLogConfiguration() {
        try {
            if (System.getProperty("java.util.logging.config.file") != null) {
                // An explicit config file set by system property takes precedence and is re-read
                // as-is.
                LogManager.getLogManager().readConfiguration();
            } else {
                Properties loggingProps;

                try (InputStream is = Utils.class.getResourceAsStream("/de/velribex/pam/resources/logging.properties")) {
                    loggingProps = new Properties();
                    loggingProps.load(is);
                }

                String appDir = Config.getAppDirectoryForPAM();

                // Appending a character and taking the parent yields the directory that appDir +
                // "pamlog..." resolves into, so the log directory exists before FileHandler opens
                // its file.
                Files.createDirectories(Path.of(appDir + "a").getParent());
                // % is FileHandler's pattern escape, so it is doubled in the directory; %u
                // disambiguates concurrent processes and %g numbers rotated generations.
                String logFilePath = appDir.replace("%", "%%")
                        + "pamlog.%u.%g.txt";

                loggingProps.setProperty("java.util.logging.FileHandler.pattern", logFilePath);

                var baos = new ByteArrayOutputStream();
                // readConfiguration only accepts an InputStream, so the edited properties are
                // serialized to bytes and read back.
                loggingProps.store(baos, /* === no comments required === */ null);

                LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(baos.toByteArray()));
            }
        } catch (IOException e) {
            // On failure the previous logging configuration remains in effect.
            LOGGER.log(Level.WARNING, "Encountered Exception", e);
        }
    }

    /**
     * Rethrows {@code ex} unchecked if it is not {@code null}, otherwise returns {@code t}.
     */
    @SuppressWarnings("unchecked")
    public static <T> T returnOrRethrow(T t, Throwable ex) {
        // The (result, exception) shape suits BiFunction callbacks such as
        // CompletableFuture.handle; ex is rethrown as-is, even if checked, without wrapping.
        if (ex != null) {
            Utils.<RuntimeException>throwUnchecked(ex);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUncheckedGeneric(Throwable throwable) throws T {
        // Generic erasure makes this cast a no-op, so any Throwable leaves without the compiler
        // requiring a throws declaration.
        throw (T) throwable;
    }

    private static void throwUnchecked(Throwable throwable) {
        Utils.<RuntimeException>throwUncheckedGeneric(throwable);
    }

    public static Optional<Integer> tryParseInt(String captionSizeStr) {
        try {
            // Null, whitespace and out-of-range input all raise NumberFormatException and so yield
            // empty; a leading sign is accepted.
            return Optional.of(Integer.parseInt(captionSizeStr));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    public static <T> Iterable<T> asIterable(final Stream<T> stream) {
        // Each iterator() call consumes the stream, so the Iterable can be looped over only once;
        // a second loop throws IllegalStateException.
        return stream::iterator;
    }

    @SafeVarargs
    public static <T> T[] concatenate(T[] a, T... b) {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    public static double[] concatenate(double[] a, double... b) {
        int aLen = a.length;
        int bLen = b.length;

        double[] c = new double[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    private static Charset nativeEncoding() {
        final String encoding = System.getProperty("native.encoding");

        // Charset.forName throws if the property is missing or names an unsupported charset, which
        // would fail class initialization.
        return Charset.forName(encoding);
    }

    public static void logUncaughtExceptions() {
        // JVM-wide default handler; it applies only to threads without their own handler.
        Thread.setDefaultUncaughtExceptionHandler(Utils::logUncaughtExceptionInThread);
    }

    private static void logUncaughtExceptionInThread(Thread thread, Throwable throwable) {
        // The {0} and {1} placeholders are filled from the parameters when the record is
        // formatted.
        var logRecord = new LogRecord(Level.SEVERE, "Encountered uncaught exception on thread \"{0}\" in group \"{1}\"!");

        // null for threads that have already terminated
        ThreadGroup threadGroup = thread.getThreadGroup();

        logRecord.setParameters(new Object[]{
                thread.getName(),
                threadGroup != null ? threadGroup.getName() : "null",
        });

        logRecord.setThrown(throwable);

        LOGGER.log(logRecord);
    }

    public static <TType extends Enum<TType>> void checkAttributesSet(
            MaterialAttributeKey.ChoiceAttributeKey<TType> key,
            TType function,
            List<MaterialAttributeKey> attributes,
            Material mat) throws UndefinedFunctionException {
        // Availability for the material's kind is checked first, so an unavailable function is
        // reported even when attributes are also missing.
        if (!mat.materialAttributes().get(key).hasChoice(mat.kind(), function)) {
            throw UndefinedFunctionException.notAvailable(key, function);
        }
        // Collects every unset attribute so that one exception reports all of them together.
        var missingAttrs = attributes.stream().filter(attribute -> !mat.isSet(attribute)).toList();
        if (!missingAttrs.isEmpty()) {
            throw UndefinedFunctionException.missingAttributes(key, function, missingAttrs);
        }
    }

    public static SystemFileChooser.FileNameExtensionFilter getDatabaseFilter() {
        // Empty description; accepts files with the gdb extension.
        return new SystemFileChooser.FileNameExtensionFilter("", "gdb");
    }

    /**
     * This method can be used to parse a date with an unknown format.
     *
     * @return a LocalDateTime with no time information
     */
    public static Optional<LocalDateTime> parsedDateFormats(String input, List<DateTimeFormatter> possibleFormats) {
        // Formats are tried in list order and the first that parses wins, so an ambiguous input
        // depends on the ordering. Any time in the input is discarded in favour of midnight, and
        // an empty list yields empty.
        for (DateTimeFormatter formatter : possibleFormats) {
            try {
                LocalDate localDate = LocalDate.parse(input, formatter);
                return Optional.of(localDate.atStartOfDay());
            } catch (DateTimeParseException e) {
                // try the next format
            }
        }

        return Optional.empty();
    }

    public static <T> List<T> concatenate(List<T> a, List<T> b) {
        // Stream.toList returns an unmodifiable list.
        return Stream.concat(a.stream(), b.stream()).toList();
    }

    @Deprecated
    public static <T> T TODO() {
        throw new RuntimeException("Not implemented yet");
    }

    public static final UUID NUL_UUID = new UUID(0, 0);
}
