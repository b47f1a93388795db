/*
 * An editable combo box that narrows its list of Material entries to those whose names contain the
 * typed text, ignoring case. Typing fires document events in the editor, whose handleChange builds
 * a substring filter, makes the model rebuild its visible list, preselects the first match and
 * raises the updatePopup flag. A 20 ms Swing timer polls that flag and closes and reopens the
 * popup so it fits the new list; the timer runs only between addNotify and removeNotify. Up and
 * Down key presses set a shared flag that makes the next filter request do nothing, so moving
 * through the popup does not refilter. With a PAMFrame given, text matching no visible name
 * exactly switches off material editing, selection and measurement there.
 */
package de.velribex.pam.gui;

import de.velribex.pam.model.Material;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PamAutoCompleteCombo extends JComboBox<Object> implements ActionListener {
	private static final long serialVersionUID = 653631489337201003L;
	/**
	 * Seventy dashes serve only as the prototype display value, so the preferred width comes from
	 * this string rather than from the widest material name.
	 */
	private static final String textLen = "-".repeat(70);
	private final FilterableComboBoxModel model;
	/**
	 * Raised by handleChange when matches remain and cleared by popupTimer once it has redrawn the
	 * popup.
	 */
	private volatile boolean updatePopup = false;
	private final PAMFrame pamFrame;
	private final MyEditor comboBoxEditor;
	/**
	 * Set by the Up or Down key handler and consumed by the next setFilter call, which then
	 * returns without refiltering.
	 */
	private boolean arrowKeyPressed;
	private final Timer popupTimer;

	public PamAutoCompleteCombo(ArrayList<Material> allMaterials, PAMFrame PamFrame) {
		this.pamFrame = PamFrame;
		this.model = new FilterableComboBoxModel(allMaterials);
		this.setModel(this.model);
		this.comboBoxEditor = new MyEditor();
		this.setEditor(this.comboBoxEditor);
		this.setEditable(true);

		this.setPrototypeDisplayValue(textLen);

		// If a refresh is pending, hides the popup and reopens it only while matches remain, so
		// its size follows the filtered list and an empty result leaves it closed.
		this.popupTimer = new Timer(20, event -> {
			if (this.updatePopup && this.isDisplayable()) {
				this.setPopupVisible(false);
				if (this.model.getSize() > 0) {
					this.setPopupVisible(true);
				}
				this.updatePopup = false;
			}
		});
	}

	/**
	 * Same setup without a frame; handleChange then skips its frame updates because pamFrame is
	 * null.
	 */
	public PamAutoCompleteCombo(Vector<Material> allMaterials) {
		this.pamFrame = null;
		this.model = new FilterableComboBoxModel(allMaterials);
		this.setModel(this.model);
		this.comboBoxEditor = new MyEditor();
		this.setEditor(this.comboBoxEditor);
		this.setEditable(true);

		this.setPrototypeDisplayValue(textLen);

		this.popupTimer = new Timer(20, event -> {
			if (this.updatePopup && this.isDisplayable()) {
				this.setPopupVisible(false);
				if (this.model.getSize() > 0) {
					this.setPopupVisible(true);
				}
				this.updatePopup = false;
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Do nothing
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Polling starts only once the combo is in a displayable hierarchy, and removeNotify stops
		// it before teardown, so a detached combo keeps no running timer.
		this.popupTimer.start();
	}

	@Override
	public void removeNotify() {
		this.popupTimer.stop();
		super.removeNotify();
	}

	/**
	 * Keeps the full items list plus a filteredItems view; every mutation rebuilds the view, and
	 * index-based reads such as getSize and getElementAt, and therefore getItemAt, see only the
	 * filtered entries.
	 */
	private class FilterableComboBoxModel extends AbstractListModel<Object> implements MutableComboBoxModel<Object> {
		private static final long serialVersionUID = 1336907746147966000L;

		private List<Object> items;
		private Filter filter;
		private final List<Object> filteredItems;
		private Object selectedItem;

		private FilterableComboBoxModel(List<Material> items) {
			// The ArrayList copy means later changes to the caller's list do not reach this model.
			this.items = new ArrayList<>(items);
			this.filteredItems = new ArrayList<>(items.size());
			this.updateFilteredItems();
		}

		private void addElements(Vector<Material> mat) {
			this.items.addAll(mat);
			this.updateFilteredItems();
		}

		@Override
		public void addElement(Object obj) {
			this.items.add(obj);
			this.updateFilteredItems();
		}

		@Override
		public void removeElement(Object obj) {
			this.items.remove(obj);
			this.updateFilteredItems();
		}

		@Override
		public void removeElementAt(int index) {
			this.items.remove(index);
			this.updateFilteredItems();
		}

		@Override
		public void insertElementAt(Object obj, int index) {
			this.items.add(index, obj);
			this.updateFilteredItems();
		}

		private synchronized void updateModel(ArrayList<Object> matList) {
			// Unlike the constructor, this keeps the caller's list itself, so changes the caller
			// makes to it later show up at the next rebuild.
			this.items = matList;
			this.updateFilteredItems();
		}

		public void setFilter(Filter filter) {
			// An arrow key press skips exactly one filter change and keeps the previous filter.
			if (PamAutoCompleteCombo.this.arrowKeyPressed) {
				PamAutoCompleteCombo.this.arrowKeyPressed = false;
				return;
			}
			this.filter = filter;
			this.updateFilteredItems();
		}

		public void clearFilter() {
			// An empty substring is contained in every name, so this filter accepts all items.
			this.filter = new StatsWithFilter("");
			if (!this.filteredItems.isEmpty()) {
				this.fireIntervalRemoved(this, 0, this.filteredItems.size() - 1);
			}
			this.filteredItems.clear();

			if (this.filter != null) {
				for (Object item : this.items) {
					if (this.filter.accept((Material) item)) {
						this.filteredItems.add(item);
					}
				}
			} else {
				this.filteredItems.addAll(this.items);
			}

			if (!this.filteredItems.isEmpty()) {
				this.fireIntervalAdded(this, 0, this.filteredItems.size() - 1);
			}
		}

		/**
		 * Listeners get a removal of the old range and then an addition of the new one; for
		 * example, 5 visible entries narrowing to 2 fires removed 0..4, then added 0..1.
		 */
		private void updateFilteredItems() {
			if (!this.filteredItems.isEmpty()) {
				this.fireIntervalRemoved(this, 0, this.filteredItems.size() - 1);
			}
			this.filteredItems.clear();

			// While a filter is set, every item must be a Material because of this cast; with no
			// filter, items are copied without a check.
			if (this.filter != null) {
				for (Object item : this.items) {
					if (this.filter.accept((Material) item)) {
						this.filteredItems.add(item);
					}
				}
			} else {
				this.filteredItems.addAll(this.items);
			}

			if (!this.filteredItems.isEmpty()) {
				this.fireIntervalAdded(this, 0, this.filteredItems.size() - 1);
			}
		}
		
		@Override
		public int getSize() {
			return this.filteredItems.size();
		}

		@Override
		public Object getElementAt(int index) {
			return this.filteredItems.get(index);
		}

		@Override
		public Object getSelectedItem() {
			// Returns the visible entry that equalsWihtoutExMe matches against the stored
			// selection, which may be another instance; if none matches, the stored object itself.
			for (Object mat : this.filteredItems) {
				Material material = (Material) mat;
				if (material.equalsWihtoutExMe(this.selectedItem)) {
					return material;
				}
			}
			return this.selectedItem;
		}

		@Override
		public void setSelectedItem(Object val) {
			Material selectedMat = (Material) val;

			// Returns early when both are null or the two are equal either way, so selecting the
			// current item again fires no event.
			if ((this.selectedItem == null) && (selectedMat == null)) {
				return;
			}
			if ((this.selectedItem != null) && (this.selectedItem.equals(selectedMat))) {
				return;
			}
			if ((selectedMat != null) && selectedMat.equals(this.selectedItem)) {
				return;
			}

			this.selectedItem = selectedMat;

			// The range -1..-1 tells the combo box that the selection changed rather than the list
			// contents.
			this.fireContentsChanged(this, -1, -1);
		}
	}

	private static class StatsWithFilter implements Filter {
		private final String prefix;

		private StatsWithFilter(String contains) {
			this.prefix = contains;
		}

		@Override
		public boolean accept(Material material) {
			// Matches anywhere in the name, ignoring case: "ste" accepts "Steel" and "Stainless
			// steel".
			return material.getName().toLowerCase().contains(this.prefix.toLowerCase());
		}
	}

	/**
	 * Two flags stop the editor and the combo from feeding back into each other: setting keeps
	 * handleChange quiet while setItem writes the text, and modelFilling makes setItem ignore
	 * writes while handleChange changes the model, so preselecting a match never overwrites what
	 * the user is typing.
	 */
	private class MyEditor implements ComboBoxEditor, DocumentListener, ActionListener {
		private final JTextField text;
		private volatile boolean setting = false;
		private volatile boolean modelFilling = false;

		public MyEditor() {
			this.text = new JTextField(15);
			this.text.getDocument().addDocumentListener(this);
			this.text.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					int key = e.getKeyCode();
					if (key == KeyEvent.VK_ENTER) {
						// Enter puts the current selection into the text, closes the popup and
						// clears the filter so the full list is back, then selects the item again
						// on the rebuilt list.
						Object obj = PamAutoCompleteCombo.this.getSelectedItem();
						MyEditor.this.setItem(obj);
						PamAutoCompleteCombo.this.setSelectedItem(obj);
						PamAutoCompleteCombo.this.setPopupVisible(false);
						PamAutoCompleteCombo.this.model.clearFilter();
						PamAutoCompleteCombo.this.setSelectedItem(obj);
					} else if (key == KeyEvent.VK_UP || key == KeyEvent.VK_DOWN) {
						PamAutoCompleteCombo.this.arrowKeyPressed = true;
					}
				}
			});
		}

		@Override
		public Component getEditorComponent() {
			return this.text;
		}

		@Override
		public void setItem(Object item) {
			if (this.modelFilling) {
				return;
			}
			this.setting = true;
			String newText = (item == null) ? "" : item.toString();
			this.text.setText(newText);
			this.setting = false;
		}

		@Override
		public Object getItem() {
			FilterableComboBoxModel model = (FilterableComboBoxModel) PamAutoCompleteCombo.this.getModel();
			// Resolves the text to a visible Material with exactly that name, case-sensitive;
			// otherwise it falls back to the model's selection.
			if (this.contains(this.text.getText())) {
				int n = model.getSize();
				for (int i = 0; i < n; i++) {
					Material currentItem = (Material) model.getElementAt(i);
					if (currentItem.getName().toString().equals(this.text.getText())) {
						return currentItem;
					}
				}
			}
			return model.getSelectedItem();
		}

		@Override
		public void selectAll() {
			this.text.selectAll();
		}

		@Override
		public void addActionListener(ActionListener l) {
			// Registers the editor itself, whose actionPerformed is empty, so the argument l is
			// never attached to the text field.
			this.text.addActionListener(this);
		}

		@Override
		public void removeActionListener(ActionListener l) {
			this.text.removeActionListener(this);
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			this.handleChange();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			this.handleChange();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			// Do nothing
		}

		private void handleChange() {
			if (this.setting) {
				return;
			}

			this.modelFilling = true;

			Filter filter = null;
			// Empty text gives a null filter, which shows every item.
			if (this.text.getText().length() > 0) {
				filter = new StatsWithFilter(this.text.getText());
			}
			FilterableComboBoxModel model = (FilterableComboBoxModel) PamAutoCompleteCombo.this.getModel();
			model.setFilter(filter);

			PamAutoCompleteCombo.this.updatePopup = false;

			if (PamAutoCompleteCombo.this.getModel().getSize() > 0) {
				PamAutoCompleteCombo.this.updatePopup = true;
				// Preselecting the first match makes the combo refresh its editor; modelFilling is
				// still true here, so that setItem call is ignored and the typed text stays.
				model.setSelectedItem(model.getElementAt(0));
			}

			// An exact, case-sensitive check against the filtered list: partial text such as "Ste"
			// gives false even when "Steel" is listed.
			boolean item = this.contains(this.text.getText());
			if (!item && PamAutoCompleteCombo.this.pamFrame != null) {
				PamAutoCompleteCombo.this.pamFrame.allowMaterialEdit(false);
				PamAutoCompleteCombo.this.pamFrame.setMaterialSelected(false);
				PamAutoCompleteCombo.this.pamFrame.setMeasurementAvailable(false);
			}

			this.modelFilling = false;
		}

		private boolean contains(String pattern) {
			if (pattern == null) {
				return false;
			}
			FilterableComboBoxModel model = (FilterableComboBoxModel) PamAutoCompleteCombo.this.getModel();
			int n = model.getSize();
			for (int i = 0; i < n; i++) {
				Material currentItem = (Material) model.getElementAt(i);
				if (currentItem.getName().toString().equals(pattern)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Do nothing
		}
	}

	private interface Filter {
		boolean accept(Material material);
	}

	public void remove(Material material) {
		this.model.removeElement(material);
	}

	public void addItem(Material material) {
		this.model.addElement(material);
	}

	public void addItemAt(Material material, int index) {
		this.model.insertElementAt(material, index);
	}

	@Override
	public Object getItemAt(int index) {
		return this.model.getElementAt(index);
	}

	@Override
	public Object getSelectedItem() {
		return this.model.getSelectedItem();
	}

	/**
	 * This overload is chosen for arguments typed Material and sets the model directly, bypassing
	 * JComboBox's own setSelectedItem.
	 */
	public void setSelectedItem(Material item) {
		this.model.setSelectedItem(item);
	}

	public synchronized void updateModel(ArrayList<Object> matList) {
		this.model.updateModel(matList);
	}

	public void clearFilter() {
		this.model.clearFilter();
	}

	public void addElements(Vector<Material> allMaterials) {
		this.model.addElements(allMaterials);
	}
}
