/*
 * Creates a material type through its dialog, then checks the stored record and the delete rules.
 * Deleting is refused while a material refers to the type. Once that material is removed, the
 * delete runs with no message and the type is gone from the database.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.velribex.pam.db.DataAccess;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialType;

import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Material > New / Delete > Material type. */
class MaterialTypeTest extends MaterialGuiBase {

	@Test
	void newTypeIsSavedAndDeleteIsRefusedWhileMaterialsUseIt() throws Exception {
		start("mat_types");
		clickMenu(text("Material"), text("NewMenu"), text("MaterialType"));
		MaterialTypeDialog dialog = awaitNew(MaterialTypeDialog.class);
		edt(() -> {
			// The first text field in the dialog takes the type name.
			PamTestSupport.find(dialog.getContentPane(), JTextField.class).setText("matPX");
			press(dialog, "SemiCristalline");
			press(dialog, "OkButton");
		});
		MaterialType type = edt(() -> DataAccess.getMaterialType("matPX").orElseThrow());
		// These are the kind and structure values stored for the SemiCristalline choice.
		assertEquals(1, type.kind);
		assertEquals(31, type.structure);

		Material mat = TestMaterials.savePlastic("mat-px-1", "matPX", Map.of());
		assertEquals(type.type, mat.typeRef.type);
		// While mat-px-1 uses the type, the delete is answered with the message under the key
		// NoMaterialsOfThatType.
		assertEquals(text("NoMaterialsOfThatType"), deleteType("matPX"));
		// Removes the only material of the type, so the second delete attempt must succeed.
		edt(() -> DataAccess.deleteMaterial(mat.id));
		assertNull(deleteType("matPX"));
		assertFalse(edt(() -> DataAccess.getMaterialType("matPX").isPresent()));
	}

	/** Material > Delete > Material type with the named type chosen; returns the error shown, if any. */
	private String deleteType(String name) throws Exception {
		clickMenu(text("Material"), text("OptionDelete"), text("MaterialType"));
		DeleteMaterialTypeDialog dialog = awaitNew(DeleteMaterialTypeDialog.class);
		edt(() -> {
			JComboBox<?> box = PamTestSupport.find(dialog.getContentPane(), JComboBox.class);
			for (int i = 0; i < box.getItemCount(); i++) {
				// Entries are matched by toString; if no entry matches, the box keeps its current
				// selection.
				if (box.getItemAt(i).toString().equals(name)) {
					box.setSelectedIndex(i);
				}
			}
			// pressLater, because a refusal opens a modal message box.
			pressLater(dialog, "OkButton");
		});
		return messageShowing() ? answer() : null;
	}
}
