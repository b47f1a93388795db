/*
 * Drives the material search dialog, opened from the main window's Material menu, against
 * materials saved directly in the test database. The keyword helper types a word and presses
 * search; a modal message, if one appears, is answered and returned in place of the hits. The hits
 * helper reads the name column through the table's renderer, so both tests compare what the user
 * actually sees. The first test narrows the hits with a detailed density condition and hands the
 * chosen row back to the main window. The second test checks the display and tooltip values of
 * rows of different kinds after sorting.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Utils.NamedObject;
import de.velribex.pam.db.SearchableDatabase.DoubleConstraintTarget;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicHTML;

import org.junit.jupiter.api.Test;

/** Material > Search: keyword and detailed search, and choosing a hit for the main window. */
class MaterialSearchTest extends MaterialGuiBase {

	@Test
	void keywordAndDetailedSearchFindTheMaterialAndAHitCanBeChosen() throws Exception {
		start("mat_search");
		TestMaterials.savePlastic("mat-k PP 20GF", "PP", Map.of(Attrs.DICHTE, 0.95));
		Material light = TestMaterials.savePlastic("mat-k light", "PS", Map.of(Attrs.DICHTE, 0.80));
		// Refreshes the main window's material list on the event thread, after the two materials
		// were saved directly rather than through the GUI.
		edt(frame::updateMaterialList);
		MaterialSearchDialog dialog = open();
		// The keyword is matched regardless of case and spacing: "PP 20 gf" finds "mat-k PP 20GF"
		// but not the PS material.
		assertEquals(List.of("mat-k PP 20GF"), keyword(dialog, "PP 20 gf"));
		assertEquals(List.of("mat-k PP 20GF"), keyword(dialog, "pp20gf")); // longer words match loosely
		assertEquals(List.of("mat-k light"), keyword(dialog, "ps"));
		// The status bar renders its HTML text (keyword and hits) instead of showing the tags.
		assertNotNull(PamTestSupport.onEdt(() -> PamTestSupport.find(PamTestSupport.find(dialog.getContentPane(),
				SimpleStatusBar.class), JLabel.class).getClientProperty(BasicHTML.propertyKey)));

		// Switches to the detailed search and builds one condition from combo entries, which are
		// found by their content rather than by their position.
		edt(() -> {
			press(dialog, "DetailSearch");
			for (JComboBox<?> box : PamTestSupport.all(dialog.getContentPane(), JComboBox.class)) {
				for (int i = 0; i < box.getItemCount(); i++) {
					// Each combo box is scanned fully and selects every entry that is either the
					// density target or the entry named " <"; a box holding neither keeps its
					// selection.
					if (box.getItemAt(i) instanceof NamedObject<?> n
							&& (n.value instanceof DoubleConstraintTarget t && t.attribute() == Attrs.DICHTE || " <".equals(n.name()))) {
						box.setSelectedIndex(i);
					}
				}
			}
			// Only a showing field is filled, so fields that the detail view hides are skipped;
			// orElseThrow fails the test if no field is visible.
			PamTestSupport.all(dialog.getContentPane(), JTextField.class).stream().filter(JTextField::isShowing).findFirst()
					.orElseThrow().setText("0,9");
			press(dialog, "OptionAdd");
			press(dialog, "SearchMenuItem");
		});
		// With the limit 0,9, the density 0.80 of "mat-k light" passes and the 0.95 of the PP
		// material does not, so only one hit remains.
		assertEquals(List.of("mat-k light"), hits(dialog));

		edt(() -> {
			JTable table = PamTestSupport.find(dialog.getContentPane(), JTable.class);
			// Clicks two pixels inside the first cell, as a user would, to select the single hit
			// before pressing Choose.
			Rectangle cell = table.getCellRect(0, 0, true);
			PamTestSupport.click(table, new Point(cell.x + 2, cell.y + 2));
			press(dialog, "ChooseButton");
		});
		// Choosing the hit must make it the main window's current material, compared by id.
		assertEquals(light.id, PamTestSupport.onEdt(() -> frame.getMaterial().id));
	}

	@Test
	void hitsOfEveryKindShowTheirRows() throws Exception {
		start("mat_search_kinds");
		Material plastic = TestMaterials.savePlastic("tex_P plastic", "PP", Map.of(Attrs.DICHTE, 0.9));
		Material talc = TestMaterials.saveFiller("tex_P talc", Map.of(Attrs.FESTSTOFFDICHTE, 2.7));
		TestMaterials.saveMixture("tex_P mixture", Kind.PLASTIC_FILLER, plastic, talc, Map.of());
		MaterialSearchDialog dialog = open();
		// The hits are sorted before comparing because this test does not fix the order of the
		// table rows.
		assertEquals(List.of("tex_P mixture", "tex_P plastic", "tex_P talc"), keyword(dialog, "tex_P").stream().sorted().toList());
		// The mixture's row shows "----" where its kind has no values, as for missing ones.
		assertEquals("----", edt(() -> {
			JTable table = PamTestSupport.find(dialog.getContentPane(), JTable.class);
			int row = hits(dialog).indexOf("tex_P mixture");
			// Column 5 is read through prepareRenderer, so the result is the rendered text, not
			// the model value.
			return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, 5), row, 5)).getText();
		}));
		// A header click re-sorts the rows, and each row's tooltip keeps its own material's values.
		edt(() -> PamTestSupport.click(PamTestSupport.find(dialog.getContentPane(), JTable.class).getTableHeader(), new Point(2, 2)));
		// The talc row index is looked up again after the header click, because sorting can move
		// rows.
		int talcRow = hits(dialog).indexOf("tex_P talc");
		String talcDensity = edt(() -> {
			JTable table = PamTestSupport.find(dialog.getContentPane(), JTable.class);
			return ((JLabel) table.prepareRenderer(table.getCellRenderer(talcRow, 5), talcRow, 5)).getToolTipText();
		});
		// The expected value goes through Formatting.formatDouble, so it matches however the
		// program formats 2.7.
		assertTrue(talcDensity.contains(Formatting.formatDouble(2.7)), talcDensity);
	}

	/**
	 * Opens the dialog through the menu and returns the dialog instance that appears new.
	 */
	private MaterialSearchDialog open() throws Exception {
		clickMenu(text("Material"), text("SearchMenuItem"));
		return awaitNew(MaterialSearchDialog.class);
	}

	/** Searches for the keyword; returns the hits, or the message shown instead. */
	private static List<String> keyword(MaterialSearchDialog dialog, String word) throws Exception {
		edt(() -> {
			PamTestSupport.find(dialog.getContentPane(), JTextField.class).setText(word);
			// pressLater does not block, because the search may open a modal message that would
			// otherwise stall the event thread.
			pressLater(dialog, "SearchMenuItem");
		});
		// A shown message is answered, and its text becomes the single list element; otherwise the
		// table's hits are returned.
		return messageShowing() ? List.of(answer()) : hits(dialog);
	}

	/** The material names in the result table, which shows its texts through the renderer. */
	private static List<String> hits(MaterialSearchDialog dialog) throws Exception {
		return PamTestSupport.onEdt(() -> {
			JTable table = PamTestSupport.find(dialog.getContentPane(), JTable.class);
			List<String> names = new ArrayList<>();
			for (int row = 0; row < table.getRowCount(); row++) {
				// Uses column 0, the name, as rendered for each view row, in the table's current
				// sort order.
				names.add(((JLabel) table.prepareRenderer(table.getCellRenderer(row, 0), row, 0)).getText());
			}
			return names;
		});
	}
}
