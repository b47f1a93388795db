package de.velribex.pam.gui;

import de.velribex.pam.Utils;
import de.velribex.pam.export.Exporter;
import de.velribex.pam.io.importing.ImportFormat;
import de.velribex.pam.io.text.TextFileFormat;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributes;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Base of the export and print tests: the export dialog driven as a user fills it, and the
 * read-back through the program's importers.
 */
abstract class ExportTestSupport extends MaterialGuiBase {

	/** File > Export: the export dialog of the selected material. */
	protected static ExportMaterialDialog openExportDialog() throws Exception {
		Set<Window> old = windows();
		clickMenu(text("FileMenu"), text("Export"));
		return awaitNew(ExportMaterialDialog.class, old);
	}

	/** Picks the format in the dialog's format box, as a user does. */
	protected static void selectFormat(ExportMaterialDialog dialog, Exporter.ExportFormat format) throws Exception {
		edt(() -> {
			@SuppressWarnings("unchecked")
			JComboBox<Utils.NamedObject<Exporter.ExportFormat>> box = PamTestSupport.all(dialog.getContentPane(), JComboBox.class)
					.stream().filter(c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof Utils.NamedObject).findFirst().orElseThrow();
			for (int i = 0; i < box.getItemCount(); i++) {
				if (box.getItemAt(i).value() == format) {
					box.setSelectedIndex(i);
					return null;
				}
			}
			throw new AssertionError(format + " not offered");
		});
	}

	/** The file name field: the one with 20 columns (the material name is not editable). */
	protected static JTextField fileNameField(ExportMaterialDialog dialog) {
		return PamTestSupport.all(dialog.getContentPane(), JTextField.class).stream().filter(f -> f.getColumns() == 20)
				.findFirst().orElseThrow();
	}

	/**
	 * Picks the format, types the file name and clicks OK, later on the event thread, as the OK
	 * button may open message boxes.
	 */
	protected static void startExport(ExportMaterialDialog dialog, Exporter.ExportFormat format, Path file)
			throws Exception {
		selectFormat(dialog, format);
		edt(() -> {
			fileNameField(dialog).setText(file.toString());
		});
		PamTestSupport.later(PamTestSupport.button(dialog.getContentPane(), text("OkButton"))::doClick);
	}

	/** Exports through the dialog and waits until the dialog is gone or hidden (PDF). */
	protected static void exportThroughDialog(Exporter.ExportFormat format, Path file) throws Exception {
		ExportMaterialDialog dialog = openExportDialog();
		startExport(dialog, format, file);
		awaitExportDone(dialog, file);
	}

	/** Waits until the export closed (or, for a PDF, hid) its dialog, and checks the file is there. */
	protected static void awaitExportDone(ExportMaterialDialog dialog, Path file) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (edt(dialog::isShowing) && System.currentTimeMillis() < end) {
			Object message = edt(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() && w instanceof JDialog d ? PamTestSupport.find(d, JOptionPane.class) : null;
					if (pane != null) {
						return pane.getMessage();
					}
				}
				return null;
			});
			if (message != null) {
				throw new AssertionError("the export showed: " + message);
			}
			Thread.sleep(100);
		}
		edt(() -> {
			dialog.dispose();
		});
		if (!Files.isRegularFile(file)) {
			throw new AssertionError("no file " + file);
		}
	}

	/** Changes a saved material as its data dialog's save does, and reads it back. */
	protected static Material update(Material mat, Consumer<Material> change) throws Exception {
		change.accept(mat);
		DataAccess.updateMaterial(mat);
		return DataAccess.getMaterial(mat.id);
	}

	/** Reads a material file back through the program's import for its format. */
	protected static Material importBack(Path file) throws Exception {
		var read = ImportFormat.guessImportFormat(file).importFiles(file,
				new TextFileFormat.DeserializationParams(Locale.GERMANY, MaterialAttributes.LATEST_ATTRIBUTES));
		if (read.kind().isMixture()) {
			return read.deserializedToMaterial(read.matA().map(m -> m.deserializedToMaterial()),
					read.matB().map(m -> m.deserializedToMaterial()), read.makeMaterialType());
		}
		return read.deserializedToMaterial();
	}
}
