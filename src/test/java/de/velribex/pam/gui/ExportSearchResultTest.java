/*
 * Drives Material > Search through the GUI, exports its hit list as a PDF and checks the text of
 * that PDF. A second test points the export at a path below a regular file and expects the failure
 * message instead. The shared helper opens the search, runs it, clicks Export, puts the given path
 * into the file field and clicks OK later on the event thread, then returns the export dialog.
 * Setup stores two PP plastics in the database started under "ext_search" and creates one temp
 * folder that both tests use.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.model.Attrs;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Material > Search, then the result list exported as PDF (ExportMaterialSearchDialog). */
class ExportSearchResultTest extends ExportTestSupport {

	private static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// The database name given here is checked again in the PDF text, so both places must
		// change together.
		start("ext_search");
		// The MFR of 12.5 is the value the PDF test looks for, and these two saves account for the
		// 2 hits it expects.
		TestMaterials.savePlastic("PP found one", "PP", Map.of(Attrs.MFR, 12.5));
		TestMaterials.savePlastic("PP found two", "PP", Map.of());
		dir = Files.createTempDirectory("ext-search");
	}

	@Test
	void searchResultsAreWrittenAsPdf() throws Exception {
		Path pdf = dir.resolve("search.pdf");
		ExportMaterialSearchDialog dialog = exportSearchResults(pdf);
		// OK is clicked later, so this polls for up to 30 s until the dialog is disposed; on
		// timeout the test goes on and fails when it reads the PDF.
		long end = System.currentTimeMillis() + 30_000;
		while (edt(dialog::isDisplayable) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		String text = ExportMaterialTest.pdfText(pdf);
		assertTrue(text.contains(text("MaterialDataOverview")) && text.contains("ext_search"), text);
		assertTrue(text.contains("PP found one") && text.contains("PP found two") && text.contains("12.5"), text);
		// The spaces around the count keep a number such as 12 from matching as 2.
		assertTrue(text.contains(" 2 " + text("hits")), text);
	}

	@Test
	void exportIntoAFolderThatCannotBeWrittenEndsInTheMessage() throws Exception {
		// The path is a regular file, so the PDF's parent is not a folder and the write has to
		// fail.
		Path notAFolder = Files.writeString(dir.resolve("plain.txt"), "x");
		exportSearchResults(notAFolder.resolve("search.pdf"));
		assertEquals(text("ExportFailed"), answer());
	}

	/** Searches all plastics, clicks Export and OK with this file name; returns the export dialog. */
	private static ExportMaterialSearchDialog exportSearchResults(Path pdf) throws Exception {
		// Windows that exist before the menu click are left out, so awaitNew returns only the
		// dialogs this export opens.
		Set<Window> old = windows();
		clickMenu(text("Material"), text("SearchMenuItem"));
		MaterialSearchDialog search = awaitNew(MaterialSearchDialog.class, old);
		// The search button has the same label as the menu item; clicking it runs the search,
		// which must enable Export, as the next assertion checks.
		AbstractButton export = edt(() -> {
			PamTestSupport.button(search.getContentPane(), text("SearchMenuItem")).doClick();
			return PamTestSupport.button(search.getContentPane(), text("Export"));
		});
		assertTrue(edt(export::isEnabled));
		// The click runs later because it opens the export dialog, which may block the event
		// thread.
		PamTestSupport.later(export::doClick);
		ExportMaterialSearchDialog dialog = awaitNew(ExportMaterialSearchDialog.class, old);
		// The file field is the one whose default text ends in "Materials.pdf"; orElseThrow fails
		// the test if no such field exists.
		edt(() -> {
			PamTestSupport.all(dialog.getContentPane(), JTextField.class).stream()
					.filter(f -> f.getText().endsWith("Materials.pdf")).findFirst().orElseThrow().setText(pdf.toString());
		});
		PamTestSupport.later(PamTestSupport.button(dialog.getContentPane(), text("OkButton"))::doClick);
		return dialog;
	}
}
