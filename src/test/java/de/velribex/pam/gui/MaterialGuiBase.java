package de.velribex.pam.gui;

import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the GUI tests: the main window on a fresh database (started by each test or once per
 * class), its menus and dialogs driven as a user does; every window a test opened is disposed
 * afterwards.
 */
abstract class MaterialGuiBase {

	protected static PAMFrame frame;
	protected final Set<Window> before = new HashSet<>();

	@BeforeEach
	void recordWindows() throws Exception {
		PamTestSupport.setUp();
		before.addAll(windows());
	}

	@AfterEach
	void disposeNewWindows() throws Exception {
		PamTestSupport.onEdt(() -> {
			Arrays.stream(Window.getWindows()).filter(w -> !before.contains(w)).forEach(Window::dispose);
			return null;
		});
	}

	/** Disposes the windows opened since, a material data dialog the way its close box does. */
	static void closeNewWindows(Set<Window> before) throws Exception {
		PamTestSupport.onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (!before.contains(w) && w.isShowing() && !(w instanceof PAMFrame)) {
					if (w instanceof MaterialDataDialog d) {
						d.this_windowClosing(null);
					}
					w.dispose();
				}
			}
			return null;
		});
	}

	protected static PAMFrame start(String dbName) throws Exception {
		frame = PamTestSupport.startPamFrame(dbName);
		return frame;
	}

	protected static String text(String key) {
		return PamTestSupport.translation().getText(key);
	}

	/** The windows there are now. */
	static Set<Window> windows() throws Exception {
		return Set.of(edt(Window::getWindows));
	}

	/**
	 * Runs the task on the event thread and returns its result; also for database reads, as
	 * DataAccess shares one statement between callers.
	 */
	protected static <T> T edt(Callable<T> task) throws Exception {
		return PamTestSupport.onEdt(task);
	}

	interface EdtTask {
		void run() throws Exception;
	}

	/** Runs the task on the event thread and waits for it. */
	protected static void edt(EdtTask task) throws Exception {
		PamTestSupport.onEdt(() -> {
			task.run();
			return null;
		});
	}

	/** Presses the button with this translated text in the window, on the event thread. */
	protected static void press(Window w, String key) throws Exception {
		edt(() -> PamTestSupport.button(w, text(key)).doClick());
	}

	/** Presses it later, for buttons that open modal dialogs. */
	protected static void pressLater(Window w, String key) throws Exception {
		edt(() -> PamTestSupport.later(PamTestSupport.button(w, text(key))::doClick));
	}

	/** Waits for a message box, answers it with its first button and returns its text. */
	protected static String answer() throws Exception {
		return PamTestSupport.answerOptionPane(0);
	}

	/** Waits up to 20 s until the condition, checked on the event thread, holds. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20_000;
		while (!PamTestSupport.onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			Thread.sleep(100);
		}
	}

	/** Waits for a window of this type that was not there when the test began. */
	protected <T extends Window> T awaitNew(Class<T> type) throws Exception {
		return awaitNew(type, before);
	}

	/** Waits for a window of this type that is not among the old ones. */
	static <T extends Window> T awaitNew(Class<T> type, Set<Window> old) throws Exception {
		return PamTestSupport.awaitWindow(type, w -> !old.contains(w));
	}

	/** Whether a message box shows, checked on the event thread after the events queued so far. */
	protected static boolean messageShowing() throws Exception {
		return PamTestSupport.onEdt(() -> Arrays.stream(Window.getWindows())
				.anyMatch(w -> w.isShowing() && PamTestSupport.find((Container) w, JOptionPane.class) != null));
	}

	/** The menu item reached from the menu bar through these texts. */
	protected static JMenuItem menuItem(String... path) throws Exception {
		return PamTestSupport.onEdt(() -> {
			JMenuItem item = null;
			for (String t : path) {
				JMenuItem next = null;
				int n = item == null ? frame.getJMenuBar().getMenuCount() : ((JMenu) item).getItemCount();
				for (int i = 0; i < n && next == null; i++) {
					JMenuItem c = item == null ? frame.getJMenuBar().getMenu(i) : ((JMenu) item).getItem(i);
					next = c != null && t.equals(c.getText()) ? c : null;
				}
				if (next == null) {
					throw new AssertionError("no menu item " + t);
				}
				item = next;
			}
			return item;
		});
	}

	/** The item with this text in a menu (or one of its submenus). */
	static JMenuItem menuItem(JMenu menu, String label) {
		JMenuItem item = findItem(menu, label);
		if (item == null) {
			throw new AssertionError("no menu item " + label);
		}
		return item;
	}

	/** The item with this text in a menu or one of its submenus, or null. */
	static JMenuItem findItem(JMenu menu, String text) {
		for (var c : menu.getMenuComponents()) {
			if (c instanceof JMenuItem item && text.equals(item.getText())) {
				return item;
			}
			if (c instanceof JMenu sub && findItem(sub, text) != null) {
				return findItem(sub, text);
			}
		}
		return null;
	}

	/** The item of a menu of the main window (or of one of its submenus), both by translation key. */
	static JMenuItem menuItem(PAMFrame f, String menuKey, String itemKey) {
		for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = f.getJMenuBar().getMenu(i);
			if (menu != null && text(menuKey).equals(menu.getText())) {
				JMenuItem item = findItem(menu, text(itemKey));
				if (item != null) {
					return item;
				}
			}
		}
		throw new AssertionError("no menu item " + itemKey);
	}

	/** The toolbar button whose tooltip is this translation key (with the missing-data line, if any). */
	static AbstractButton toolButton(PAMFrame f, String key) {
		String tip = text(key);
		return PamTestSupport.all(f.getContentPane(), AbstractButton.class).stream()
				.filter(b -> tip.equals(b.getToolTipText()) || ("" + b.getToolTipText()).startsWith("<html>" + tip + "<br>"))
				.findFirst().orElseThrow();
	}

	static JDialog awaitDialog(String title) throws Exception {
		return PamTestSupport.awaitWindow(JDialog.class, d -> title.equals(d.getTitle()));
	}

	/** Clicks a menu item later on the event thread, as menu items may open modal dialogs. */
	protected static void clickMenu(String... path) throws Exception {
		PamTestSupport.later(menuItem(path)::doClick);
	}

	/** Shows the material in the main window's material box, as choosing it there does. */
	protected static void select(de.velribex.pam.model.Material mat) throws Exception {
		PamTestSupport.onEdt(() -> {
			frame.updateMaterialList();
			frame.selectMaterial(mat);
			return null;
		});
	}

	/** Types into the text field that follows the label starting with this text. */
	static void set(Container panel, String label, String value) {
		Component[] cs = panel.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof JLabel l && l.getText() != null && l.getText().startsWith(label)) {
				for (int j = i + 1; j < cs.length; j++) {
					if (cs[j] instanceof JTextField field) {
						field.setText(value);
						return;
					}
				}
			}
		}
		throw new AssertionError("no field " + label);
	}

	/** The rows of a query on a database, columns joined with "/". */
	static List<String> rows(String name, String url, String query) throws Exception {
		try (Connection con = DataAccess.establishRawConnection(new DatabaseInfo(name, PamTestSupport.SERVER, url,
				PamTestSupport.USER, PamTestSupport.PASSWORD)); ResultSet rs = con.createStatement().executeQuery(query)) {
			List<String> rows = new ArrayList<>();
			while (rs.next()) {
				List<String> cols = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					cols.add(rs.getString(i));
				}
				rows.add(String.join("/", cols));
			}
			return rows;
		}
	}
}
