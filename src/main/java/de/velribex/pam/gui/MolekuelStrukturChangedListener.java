package de.velribex.pam.gui;

import de.velribex.pam.Utils;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Molekuelstruktur;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Dieser ActionListener passt die Editierbarkeit von TextFeldern
 * entsprechend den SelectionEvents einer Combobox(Molekülstruktur) an.
 * Die Editierbarkeit ist damit von der Selektion des Benutzers abhaengig.
 */
class MolekuelStrukturChangedListener implements ActionListener {
  private final JComboBox<Utils.NamedObject<Molekuelstruktur>> comboMolekuelStruktur;
  private final JTextField textAufschmelzEnthalpie;
  private String textContent;
  private boolean isEditable;
  private final Color backgroundcolor;

  /**
   * Reads the current selection, which must not be null. The field's editability is first applied
   * on the first action event.
   */
  public MolekuelStrukturChangedListener(DynamicDataPanel panel) {
    this.comboMolekuelStruktur = panel.getElement(Attrs.MOLEKUELSTRUKTUR);
    this.textAufschmelzEnthalpie = (JTextField) panel.getElement(Attrs.AUFSCHMELZENTHALPIE);
    this.backgroundcolor = panel.getBackground();

    Utils.NamedObject<?> item = (Utils.NamedObject<?>) comboMolekuelStruktur.getSelectedItem();
    // Compared by identity against the enum constant.
    this.isEditable = (item.value == Molekuelstruktur.TEILKRISTALLIN);
    // update textContent
    if (isEditable)
      textContent = textAufschmelzEnthalpie.getText();
    else
      textContent = "";
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // textContent is refreshed only here in the constructor and when leaving the editable state.
    // Each event with TEILKRISTALLIN selected restores that saved text.
    Utils.NamedObject<?> item = (Utils.NamedObject<?>) comboMolekuelStruktur.getSelectedItem();
    boolean wasEditable = isEditable;
    isEditable = (item.value == Molekuelstruktur.TEILKRISTALLIN);

    textAufschmelzEnthalpie.setEditable(isEditable);
    if (isEditable) {
      textAufschmelzEnthalpie.setText(textContent);
      textAufschmelzEnthalpie.setBackground(Color.WHITE);
    } else {
      // Saves the text when leaving the editable state, before clearing it, so switching back to TEILKRISTALLIN can restore it.
      textAufschmelzEnthalpie.setBackground(backgroundcolor);
      // update textContent
      if (wasEditable)
        textContent = textAufschmelzEnthalpie.getText();
      // TextFeld ist nicht editierbar
      // => Inhalt loeschen
      textAufschmelzEnthalpie.setText("");
    }
  }
}
