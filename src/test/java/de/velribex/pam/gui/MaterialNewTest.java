/*
 * Creates materials through Material > New and MaterialDataDialog and checks what DataAccess then
 * stores. open() clicks the menu, fills the general tab (always with an editor) and fills dynamic
 * fields by attribute key. save() presses Save, answers the confirmation and returns the text of
 * the message that follows, or whether the dialog closed. Validation is checked against the exact
 * message text, and the field layout against the GridBagLayout rows of the fields.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.db.DataAccess;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.GuiLayout;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Mixture;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Material > New > Polymer, Filler and the two mixtures, through MaterialDataDialog. */
class MaterialNewTest extends MaterialGuiBase {

	@Test
	void newPolymerFillerAndMixturesAreSaved() throws Exception {
		start("mat_new");
		Material base = TestMaterials.savePlastic("mat-base", "PP", Map.of());
		// Name and producer go into the general tab, and the density goes into its dynamic field.
		MaterialDataDialog dialog = open("Polymer", g -> fill(g, "MaterialName", "mat-poly", "Producer", "ACME"), Map.of(Attrs.DICHTE, "0.91"));
		assertLayoutOrder(dialog);
		// "" means the save went through and the dialog closed.
		assertEquals("", save());
		Material poly = edt(() -> DataAccess.getMaterial("mat-poly"));
		assertEquals(List.of(Kind.PLASTIC, 0.91, "ACME"), List.of(poly.kind(), poly.getDoubleOrElseNaN(Attrs.DICHTE), poly.getString(Attrs.PRODUCER)));

		open("Filler", g -> fill(g, "MaterialName", "mat-fill"), Map.of(Attrs.FESTSTOFFDICHTE, "2.5"));
		assertEquals("", save());
		Material filler = edt(() -> DataAccess.getMaterial("mat-fill"));
		assertEquals(List.of(Kind.FILLER, 2.5), List.of(filler.kind(), filler.getDoubleOrElseNaN(Attrs.FESTSTOFFDICHTE)));

		open("PFMixtureMenuItem", m -> mixture(m, "mat-pf", poly, filler), Map.of());
		assertEquals("", save());
		Mixture pf = (Mixture) edt(() -> DataAccess.getMaterial("mat-pf"));
		// mixture() enters 70 : 30, so the stored share of A is 70.
		assertEquals(List.of(Kind.PLASTIC_FILLER, poly.id, filler.id, 70.0),
				List.of(pf.kind(), pf.matARef.id, pf.matBRef.id, pf.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_A)));

		// A plastic–plastic mixture of the directly saved base and the new polymer.
		open("PPMixtureMenuItem", m -> mixture(m, "mat-pp", base, poly), Map.of());
		assertEquals("", save());
		Mixture pp = (Mixture) edt(() -> DataAccess.getMaterial("mat-pp"));
		assertEquals(List.of(Kind.PLASTIC_PLASTIC, base.id, poly.id), List.of(pp.kind(), pp.matARef.id, pp.matBRef.id));
	}

	@Test
	void saveIsRefusedForAValueOutOfRangeAMissingEditorOrATakenName() throws Exception {
		start("mat_new_invalid");
		TestMaterials.savePlastic("mat-taken", "PP", Map.of());
		var t = PamTestSupport.translation();
		MaterialDataDialog dialog = open("Polymer", g -> fill(g, "MaterialName", "mat-bad"), Map.of(Attrs.KAPPA, "1.5"));
		// Kappa 1.5 lies outside 0.0 ≤ κ < 1.0, so the first refusal quotes that range.
		assertEquals(t.generateText("ValidationErrorDoubleOutOfRange", t.getLabelHtml(Attrs.KAPPA), "1.5",
				"<html>0.0 \u2264 \u03ba &lt; 1.0</html>"), save());

		edt(() -> {
			values(dialog, Map.of(Attrs.KAPPA, "0.5"));
			// Fixing kappa but clearing the editor makes the missing editor the next refusal.
			fill(general(dialog), "Editor", "");
		});
		assertEquals(t.generateText("ValidationErrorAttributeMissing", t.getLabelHtml(Attrs.EDITOR)), save());

		// onEdt takes fill as a task, returning its null result.
		PamTestSupport.onEdt(() -> fill(general(dialog), "Editor", "tester", "MaterialName", "mat-taken"));
		assertEquals(text("MaterialNameExistsWarning"), save());
		// Saving from the cancel prompt is refused alike, and the dialog stays open with the edits.
		pressLater(dialog, "OptionCancel");
		DataChangedDialog ask = awaitNew(DataChangedDialog.class);
		// Saving from the cancel prompt needs one answer for the confirmation; the next answer
		// returns the name warning.
		edt(() -> press(ask, "Save"));
		answer();
		assertEquals(text("MaterialNameExistsWarning"), answer());
		assertTrue(edt(dialog::isDisplayable));
		// Nothing new was stored, so only mat-taken exists.
		assertEquals(1, edt(() -> DataAccess.getMaterialNames().length));
	}

	@Test
	void choosingAFillerTypeNamesTheFillerAfterIt() throws Exception {
		start("mat_new_filler_type");
		// Every combo box of the general tab is searched for the type named Talc.
		MaterialDataDialog dialog = open("Filler", g -> {
			for (JComboBox<?> box : PamTestSupport.all(g, JComboBox.class)) {
				for (int i = 0; i < box.getItemCount(); i++) {
					if (box.getItemAt(i) instanceof MaterialType t && "Talc".equals(t.name)) {
						box.setSelectedIndex(i);
					}
				}
			}
		}, Map.of());
		// Some text field of the general tab now holds the type's name.
		assertTrue(edt(() -> PamTestSupport.all(general(dialog), JTextField.class).stream()
				.anyMatch(f -> "Talc".equals(f.getText()))));
	}

	/** Each tab shows its fields in the order guilayout.toml gives them. */
	private static void assertLayoutOrder(MaterialDataDialog dialog) throws Exception {
		GuiLayout layout = GuiLayout.loadDefault();
		edt(() -> {
			for (DynamicDataPanel panel : PamTestSupport.all(dialog.getContentPane(), DynamicDataPanel.class)) {
				int lastRow = -1;
				// Tabs 1 to 8. lastRow carries on across tabs, so the rows of one panel must keep
				// rising through its whole layout.
				for (int tab = 1; tab < 9; tab++) {
					for (MaterialAttributeKey k : layout.attributesInTab(tab)) {
						Component c = panel.getElement(k);
						// Walks up from the field to the component placed directly in a
						// GridBagLayout, whose gridy is its row.
						while (c != null && !(c.getParent().getLayout() instanceof GridBagLayout)) {
							c = c.getParent();
						}
						// Attributes with no element in this panel are skipped.
						if (c != null) {
							int row = ((GridBagLayout) c.getParent().getLayout()).getConstraints(c).gridy;
							assertTrue(row > lastRow, k.name() + " placed before the attribute ahead of it in the layout");
							lastRow = row;
						}
					}
				}
			}
		});
	}

	/** Opens Material > New > (menu key), fills the general tab and the given dynamic fields. */
	private MaterialDataDialog open(String menuKey, Consumer<Container> general, Map<MaterialAttributeKey, String> values) throws Exception {
		clickMenu(text("Material"), text("NewMenu"), text(menuKey));
		// Earlier dialogs have been closed by save(), so the one showing is the new one.
		MaterialDataDialog dialog = PamTestSupport.awaitWindow(MaterialDataDialog.class, Component::isShowing);
		edt(() -> {
			general.accept(general(dialog));
			// The editor is filled after the caller's step, as saving without one is refused.
			fill(general(dialog), "Editor", "tester");
			values(dialog, values);
		});
		return dialog;
	}

	private static Container general(MaterialDataDialog dialog) {
		// The first tab is the general tab.
		return (Container) PamTestSupport.find(dialog.getContentPane(), JTabbedPane.class).getComponentAt(0);
	}

	private static void values(MaterialDataDialog dialog, Map<MaterialAttributeKey, String> values) {
		for (DynamicDataPanel panel : PamTestSupport.all(dialog.getContentPane(), DynamicDataPanel.class)) {
			values.forEach((k, v) -> {
				// A key without a text field in a panel is skipped there, so each value lands in
				// whichever panel shows it.
				if (panel.getElement(k) instanceof JTextField field) {
					field.setText(v);
				}
			});
		}
	}

	/** Types label/value pairs (translation keys of the labels) into the panel. */
	private static Object fill(Container panel, String... labelsAndValues) {
		// Labels sit at even indexes with their values after them; an odd count overruns the
		// array.
		for (int i = 0; i < labelsAndValues.length; i += 2) {
			set(panel, text(labelsAndValues[i]), labelsAndValues[i + 1]);
		}
		// Returns null so fill can serve as a task that returns a value.
		return null;
	}

	/** Save, answered with yes; returns the message shown, or "" when the dialog closed. */
	private static String save() throws Exception {
		MaterialDataDialog dialog = PamTestSupport.awaitWindow(MaterialDataDialog.class, Component::isShowing);
		pressLater(dialog, "Save");
		// The first box is the confirmation; any second one is a refusal.
		answer();
		// "open" marks a dialog that stayed open without showing a message.
		return messageShowing() ? answer() : PamTestSupport.onEdt(dialog::isDisplayable) ? "open" : "";
	}

	/** A mixture of a and b at 70 : 30. */
	private static void mixture(Container panel, String name, Material a, Material b) {
		fill(panel, "MixMixtureName", name);
		set(panel, PamTestSupport.translation().getLabelHtml(Attrs.WEIGHT_PROP_A), "70");
		set(panel, PamTestSupport.translation().getLabelHtml(Attrs.WEIGHT_PROP_B), "30");
		// The first two combo boxes pick components A and B.
		List<JComboBox> boxes = PamTestSupport.all(panel, JComboBox.class);
		for (int box = 0; box < 2; box++) {
			for (int i = 0; i < boxes.get(box).getItemCount(); i++) {
				// Items are matched to a and b by id.
				if (((Material) boxes.get(box).getItemAt(i)).id == (box == 0 ? a : b).id) {
					boxes.get(box).setSelectedIndex(i);
				}
			}
		}
	}
}
