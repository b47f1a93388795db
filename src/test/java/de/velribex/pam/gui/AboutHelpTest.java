/*
 * Drives the running material window through the Info menu and checks two things. The About dialog
 * must show the version line and the licence holder among its visible labels. JavaHelp must open
 * at the preface topic from the menu, and at the material-type topic from the Help button of the
 * material-type dialog. Each test starts the frame under its own name and then waits with awaitNew
 * or await before it reads any window.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Const;

import java.awt.Container;
import java.awt.Window;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.List;

import javax.help.JHelp;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Info > About, and JavaHelp opened from the Info menu and the help buttons. */
class AboutHelpTest extends MaterialGuiBase {

	@Test
	void aboutShowsVersionBuildDateAndLicenceHolder() throws Exception {
		start("mat_about");
		clickMenu("Info", text("AboutMenuItem"));
		AboutDialog about = awaitNew(AboutDialog.class);
		// Only labels that are showing count, so hidden labels of the dialog cannot satisfy the
		// check. The list is built on the event thread.
		List<String> texts = PamTestSupport.onEdt(() -> PamTestSupport.all(about.getContentPane(), JLabel.class).stream()
				.filter(JLabel::isShowing).map(JLabel::getText).toList());
		// The expected line is the translated Version text for the readable version, then the
		// build date in the default locale's medium date style and the revision, both inside
		// parentheses.
		String version = PamTestSupport.translation().generateText("Version", Const.HUMAN_READABLE_VERSION) + " ("
				+ Const.BUILD_DATE.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) + ", Rev " + Const.VERSION_REVISION + ")";
		assertTrue(texts.containsAll(List.of(version, text("License") + ": Test licence holder")), texts.toString());
		assertEquals(text("AboutTitle"), about.getTitle());
	}

	@Test
	void helpOpensTheTopicOfTheMenuAndOfTheDialog() throws Exception {
		start("mat_help");
		clickMenu("Info", text("Help"));
		// Polls until some showing window holds a JHelp whose current topic id is the preface.
		await(() -> "preface_htm".equals(helpTopic()));
		clickMenu(text("Material"), text("NewMenu"), text("MaterialType"));
		MaterialTypeDialog dialog = awaitNew(MaterialTypeDialog.class);
		edt(() -> press(dialog, "Help"));
		await(() -> "definition_of_material_types_htm".equals(helpTopic()));
	}

	/** The topic shown by an open JavaHelp window, or null. */
	private static String helpTopic() {
		// Scans each showing window for a JHelp and takes the first one whose model has a current
		// id. Windows without one map to null and are dropped, so the result is null while no help
		// is open.
		return Arrays.stream(Window.getWindows()).filter(Window::isShowing).map(w -> PamTestSupport.find((Container) w, JHelp.class))
				.filter(h -> h != null && h.getModel().getCurrentID() != null).map(h -> h.getModel().getCurrentID().id).findFirst()
				.orElse(null);
	}
}
