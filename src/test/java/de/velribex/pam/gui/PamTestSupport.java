package de.velribex.pam.gui;

import com.formdev.flatlaf.FlatLaf;

import de.velribex.pam.Config;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.export.Exporter;
import de.velribex.pam.model.GuiLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test setup behind the licence check: the steps of PAMFrame.main before doDongleCheck, the
 * licence holder set by the test, and databases on the Firebird server named by the pom's
 * settings (pam.test.server, pam.test.user, pam.test.password).
 */
public final class PamTestSupport {

	public static final String SERVER = System.getProperty("pam.test.server", "localhost");
	public static final String USER = System.getProperty("pam.test.user", "sysdba");
	public static final String PASSWORD = System.getProperty("pam.test.password", "masterkey");

	private static GuiFactory guiFactory;
	private static Translation translation;
	private static Exporter exporter;

	private PamTestSupport() {
	}

	/** Runs main's setup once per JVM and returns the GuiFactory that main hands on. */
	public static synchronized GuiFactory setUp() throws Exception {
		if (guiFactory == null) {
			onEdt(() -> {
				Path appDir = Path.of(Config.getAppDirectoryForPAM());
				Files.createDirectories(appDir);
				Config.copyIniFilesToAppDirectory();
				Config.loadIniFile();
				Config.setDefaultLanguage();
				Config.createDatabasePath();
				// The Firebird server writes the database files and backups as its own user.
				openForServer(Config.getDatabasePath());
				openForServer(Files.createDirectories(appDir.resolve("backups")));
				translation = Translation.tryGetForLanguage(Config.getLanguage());
				Translation.setDefaultInstance(translation);
				System.setProperty("flatlaf.menuBarEmbedded", "false");
				FlatLaf.registerCustomDefaultsSource("de.velribex.pam.resources");
				PAMFrame.loadLookAndFeel();
				DatabaseList.getDefault();
				Config.configureFileChooserToStandard();
				GuiLayout guiLayout = GuiLayout.loadDefault();
				exporter = new Exporter(translation);
				PAMFrame.firmname = "Test licence holder";
				guiFactory = new GuiFactory(guiLayout, translation, exporter);
				return null;
			});
		}
		return guiFactory;
	}

	public static Translation translation() {
		return translation;
	}

	public static Exporter exporter() {
		return exporter;
	}

	private static void openForServer(Path dir) throws IOException {
		for (Path p = dir; p != null && p.startsWith("/tmp/"); p = p.getParent()) {
			Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxrwxrwx"));
		}
	}

	/** The path of a database file with this name in the program's database folder. */
	public static String databasePath(String name) {
		return Config.getDatabasePath().resolve(name + ".fdb").toString();
	}

	/**
	 * Creates a fresh database through DataAccess.createDatabase (schema and every migration) and
	 * lists it in databases.json, as DatabaseCreate does; returns the entry's id.
	 */
	public static UUID createDatabase(String name) throws Exception {
		setUp();
		String path = databasePath(name);
		if (Files.exists(Path.of(path))) {
			DataAccess.deleteDatabase(SERVER, path, USER, PASSWORD);
		}
		if (!DataAccess.createDatabase(name, SERVER, path, USER, PASSWORD)) {
			throw new IllegalStateException("could not create " + path);
		}
		DatabaseList list = DatabaseList.getDefault();
		list.getEntries().stream().filter(e -> e.getValue().name().equals(name)).toList()
				.forEach(e -> list.deleteEntry(e.getKey()));
		return list.addEntry(new DatabaseList.DatabaseEntry(name, SERVER, path, USER, true, Optional.of(PASSWORD)));
	}

	/** Connects to a listed database as DatabaseDialog.startPam does, without its dialogs. */
	public static void connect(UUID id) throws Exception {
		DatabaseList.DatabaseEntry e = DatabaseList.getDefault().getEntry(id);
		boolean connected = onEdt(() -> guiFactory.newDatabaseConnectDialog(null, null, id, e.name(), e.server(),
				e.url(), true).connectDatabase(USER, PASSWORD));
		if (!connected) {
			throw new IllegalStateException("could not connect to " + e.url());
		}
	}

	/** Creates a database, connects to it and starts the main window as after the database dialog. */
	public static PAMFrame startPamFrame(String databaseName) throws Exception {
		connect(createDatabase(databaseName));
		onEdt(() -> {
			if (PAMFrame.pamFrame != null) {
				PAMFrame.pamFrame.dispose();
			}
			PAMFrame.startPamFrame(guiFactory, splashScreen());
			return null;
		});
		return PAMFrame.pamFrame;
	}

	/** The splash screen that main shows and hands on to the database dialog. */
	public static SplashScreen splashScreen() {
		return new SplashScreen(PamIcons.loadOriginalPamStartupEn(), new java.awt.Frame(), 11);
	}

	public static <T> T onEdt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/** Starts a task on the event thread without waiting, for actions that open modal dialogs. */
	public static void later(Runnable task) {
		SwingUtilities.invokeLater(task);
	}

	/** Waits up to 30 s for a showing window that matches. */
	public static <T extends Window> T awaitWindow(Class<T> type, Predicate<T> matches) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			Optional<T> found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (type.isInstance(w) && w.isShowing() && matches.test(type.cast(w))) {
						return Optional.of(type.cast(w));
					}
				}
				return Optional.<T>empty();
			});
			if (found.isPresent()) {
				return found.get();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " showed");
	}

	/** Waits for a message box, answers it with the button at the given index and returns its text. */
	public static String answerOptionPane(int option) throws Exception {
		JDialog dialog = awaitWindow(JDialog.class, d -> find(d, JOptionPane.class) != null);
		return onEdt(() -> {
			JOptionPane pane = find(dialog, JOptionPane.class);
			String text = String.valueOf(pane.getMessage());
			var buttons = all(pane, AbstractButton.class);
			buttons.get(Math.min(option, buttons.size() - 1)).doClick();
			return text;
		});
	}

	/** The first component of a type inside a container, depth first, or null. */
	public static <T extends Component> T find(Container root, Class<T> type) {
		var found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	public static <T extends Component> java.util.List<T> all(Container root, Class<T> type) {
		java.util.List<T> result = new java.util.ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				result.add(type.cast(c));
			}
			if (c instanceof Container child) {
				result.addAll(all(child, type));
			}
		}
		return result;
	}

	/** A user's single left click at a point of a component: press, release, click. */
	public static void click(Component c, java.awt.Point at) {
		long now = System.currentTimeMillis();
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
			c.dispatchEvent(new MouseEvent(c, id, now, id == MouseEvent.MOUSE_CLICKED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
					at.x, at.y, 1, false, MouseEvent.BUTTON1));
		}
	}

	/** Clicks the row of a table whose first column shows this text. */
	public static void clickRow(javax.swing.JTable table, String text) {
		for (int row = 0; row < table.getRowCount(); row++) {
			if (String.valueOf(table.getValueAt(row, 0)).equals(text)) {
				java.awt.Rectangle cell = table.getCellRect(row, 0, true);
				click(table, new java.awt.Point(cell.x + 2, cell.y + 2));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The first button with this text inside a container, or null. */
	public static AbstractButton button(Container root, String text) {
		return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
	}
}
