/*
 * Changes options through the Options menu and the diagram menu, and checks each change both in
 * its effect and in pam.ini, which ini reads fresh from the program's directory each time. The
 * finally block puts the settings back on the event thread, so later tests run with the earlier
 * options. A second test checks the tooltip preview of a mixture.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Config;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/** Options menu (and the diagram's scale option): every choice is kept in pam.ini. */
class OptionsTest extends MaterialGuiBase {

	@Test
	void optionsAreAppliedAndKeptInPamIni() throws Exception {
		start("mat_options");
		// Snapshot of pam.ini taken before any change, used by the finally block to restore the
		// settings.
		Properties before = ini();
		try {
			clickMenu(text("OptionsMenu"), text("language"), "Deutsch");
			assertEquals(text("LanguageInformation"), answer());
			// The choice is written to pam.ini as "de".
			await(() -> "de".equals(ini().getProperty("language")));
			// Applies after a restart only: the menus keep their language until then.
			assertEquals(text("OptionsMenu"), menuItem(text("OptionsMenu")).getText());

			Material mat = TestMaterials.savePlastic("mat-o1", "PP", Map.of());
			select(mat);
			// The short preview must list the name and the type in the combo box tooltip, but not
			// the Producer label.
			clickMenu(text("OptionsMenu"), text("materialPreview"), text("short"));
			await(() -> "short".equals(ini().getProperty("materialPreview")));
			String tip = PamTestSupport.onEdt(() -> frame.materialSelectPanel.getMaterialComboBox().getToolTipText());
			assertTrue(tip.contains("mat-o1") && tip.contains("PP") && !tip.contains(text("Producer")), tip);

			clickMenu(text("OptionsMenu"), "LookAndFeel", "Metal Style");
			await(() -> "metal".equals(ini().getProperty("lookandfeel")));
			// The menu entry "Metal Style" is stored as "metal", and the active look and feel
			// reports the id Metal.
			assertEquals("Metal", PamTestSupport.onEdt(() -> UIManager.getLookAndFeel().getID()));

			// Both toggles read their current state first and expect the opposite, so the test
			// passes whichever way the option started.
			boolean shown = Config.getDatabaseSelectPanel();
			clickMenu(text("OptionsMenu"), text("DatabaseSelectBox"));
			await(() -> String.valueOf(!shown).equals(ini().getProperty("showDatabaseSelectMenu")));
			assertEquals(!shown, PamTestSupport.onEdt(() -> Arrays.asList(frame.getJMenuBar().getComponents())
					.contains(frame.databaseSelectPanel)));

			boolean scaled = Config.getScaleGraphicRelativeToResolution();
			clickMenu(text("GraphicButton"), text("ScaleWithResolution"));
			await(() -> String.valueOf(!scaled).equals(ini().getProperty("ScaleGraphicRelativeToResolution")));
		} finally {
			// Missing properties fall back to "en" and "long"; the look and feel is always reset
			// to FLAT_LIGHT, whatever it was before, and is then reloaded.
			edt(() -> {
				Config.setLanguage(before.getProperty("language", "en"));
				Config.setMaterialPreview(before.getProperty("materialPreview", "long"));
				Config.setLookAndFeel(Config.PamLookAndFeel.FLAT_LIGHT);
				PAMFrame.loadLookAndFeel();
				Config.setDatabaseSelectPanel("true".equals(before.getProperty("showDatabaseSelectMenu")));
				Config.setScaleGraphicRelativeToResolution("true".equals(before.getProperty("ScaleGraphicRelativeToResolution")));
			});
		}
	}

	@Test
	void previewOfAMixtureShowsNoTypeName() throws Exception {
		start("mat_options_mixture");
		Material plastic = TestMaterials.savePlastic("mat-o2", "PP", Map.of());
		Material talc = TestMaterials.saveFiller("mat-o2 talc", Map.of());
		select(TestMaterials.saveMixture("mat-o2 mixture", Kind.PLASTIC_FILLER, plastic, talc, Map.of()));
		String tip = PamTestSupport.onEdt(() -> frame.materialSelectPanel.getMaterialComboBox().getToolTipText());
		// A mixture has no type name, and its tooltip must not show the text "null" in its place.
		assertTrue(tip.contains("mat-o2 mixture") && !tip.contains("null"), tip);
	}

	private static Properties ini() throws Exception {
		Properties p = new Properties();
		// try-with-resources closes the file after loading, so each call reads what is on disk at
		// that moment.
		try (InputStream in = Files.newInputStream(Path.of(Config.getAppDirectoryForPAM(), "pam.ini"))) {
			p.load(in);
		}
		return p;
	}
}
