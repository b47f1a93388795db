/*
 * Builds the application's frame, dialogs, panels and other GUI-side objects. It keeps one
 * GuiLayout, Translation and Exporter, and each method passes on the ones the target constructor
 * takes. Most methods also pass the factory itself, so built components can create further
 * components through it. Callers supply only the parent window and per-use data.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.export.Exporter;
import de.velribex.pam.gui.viewmodels.ConnectingDatabaseVm;
import de.velribex.pam.gui.viewmodels.ImportMaterialFileSelectVm;
import de.velribex.pam.gui.viewmodels.ImportMaterialIdentityVm;
import de.velribex.pam.gui.viewmodels.MigrationVm;
import de.velribex.pam.importing.ProtocolImportFilter;
import de.velribex.pam.model.GuiLayout;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Mixture;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.swing.JFrame;

public class GuiFactory {
    private final GuiLayout guiLayout;
    private final Translation translation;
    private final Exporter exporter;

    /**
     * Rejects a null layout, translation or exporter with NullPointerException, so every method
     * can pass them on without checks.
     */
    public GuiFactory(GuiLayout guiLayout, Translation translation, Exporter exporter) {
        this.guiLayout = Objects.requireNonNull(guiLayout);
        this.translation = Objects.requireNonNull(translation);
        this.exporter = Objects.requireNonNull(exporter);
    }

    public PAMFrame newPamFrame() {
        return new PAMFrame(this, this.translation, this.exporter);
    }

    /**
     * Reads the material attribute list from DataAccess on every call instead of keeping it in the
     * factory.
     */
    public MultiDynamicDataPanel newMultiDynamicDataPanel(int tabNr, Material[] materials, Optional<Kind> kind) {
        return new MultiDynamicDataPanel(this.guiLayout, DataAccess.getMaterialAttributes(), tabNr, materials, kind);
    }

    public MultiMaterialDataDialog newMultiMaterialDataDialog(Frame frame, String title, boolean modal) {
        return new MultiMaterialDataDialog(this, frame, title, modal);
    }

    public MaterialSearchDialog newMaterialSearchDialog(PAMFrame pamFrame) {
        return new MaterialSearchDialog(this, this.translation, pamFrame);
    }

    /**
     * Hands the caller's x, y and id to the dialog; the shorter overload below passes only the
     * frame and the start flag.
     */
    public DatabaseDialog newDatabaseDialog(PAMFrame f, boolean start, int x, int y, UUID id) {
        return new DatabaseDialog(this, f, start, x, y, id);
    }

    public DatabaseDialog newDatabaseDialog(PAMFrame f, boolean start) {
        return new DatabaseDialog(this, f, start);
    }

    public DynamicDataPanel newDynamicDataPanel(int tabNr, Material mat, MaterialDataDialog mdd) {
        return new DynamicDataPanel(this.guiLayout, tabNr, mat, mdd);
    }

    /**
     * The three newMaterialDataDialog overloads differ in what the caller sets. This one leaves
     * title and modality to the dialog's constructor, and the next two pass false as the last
     * argument. The modal-only variant takes its title from the MaterialData translation key.
     */
    public MaterialDataDialog newMaterialDataDialog(Frame frame, Material mat, boolean isNew) {
        return new MaterialDataDialog(this, this.guiLayout, frame, mat, isNew);
    }

    public MaterialDataDialog newMaterialDataDialog(Frame frame, String title, boolean modal, Material mat, boolean isNew) {
        return new MaterialDataDialog(this, guiLayout, frame, title, modal, mat, isNew, false);
    }

    public MaterialDataDialog newMaterialDataDialog(Frame frame, boolean modal, Material mat, boolean isNew) {
        return new MaterialDataDialog(this, guiLayout, frame, translation.getText("MaterialData"), modal, mat, isNew, false);
    }

    /**
     * Goes through the static makeReadonly instead of a constructor, still sharing the factory and
     * layout.
     */
    public MaterialDataDialog newReadonlyMaterialDataDialog(Frame frame, Material mat) {
        return MaterialDataDialog.makeReadonly(this, guiLayout, frame, mat);
    }

    public ExportMaterialDialog newExportMaterialDialog(PAMFrame frame, Material mat) {
        return new ExportMaterialDialog(this, exporter, frame, mat);
    }

    public ImportMaterialFileSelectionDialog newImportMaterialFileSelectionDialog(Frame frame,
            ImportMaterialFileSelectVm viewModel) {
        // Always modal, and it gets the translation but not the factory.
        return new ImportMaterialFileSelectionDialog(frame, translation, true, viewModel);
    }

    public MaterialTypeDialog newMaterialTypeDialog(JFrame frame) {
        return new MaterialTypeDialog(this, frame);
    }

    public MaterialTypeDialog newMaterialTypeDialog(Frame frame, String title, boolean modal) {
        return new MaterialTypeDialog(this, frame, title, modal);
    }

    public MixturePanel newMixturePanel(
            Mixture mix,
            PAMFrame frame,
            MaterialDataDialog mdd,
            boolean isPartFiller) {
        return new MixturePanel(this, mix, frame, mdd, isPartFiller);
    }

    public ProtocolImportFilter newProtocolImportFilter(String importFilterName) {
        return new ProtocolImportFilter(this, importFilterName);
    }

    public ProtocolImportDialog newProtocolImportDialog(Frame parentFrame) {
        return new ProtocolImportDialog(this, parentFrame);
    }

    public MeasurementPrintDialog newMeasurementPrintDialog(
            PAMFrame frame, String title, boolean modal, Material mat) {
        return new MeasurementPrintDialog(this, exporter, frame, title, modal, mat);
    }

    public IdentityResolutionDialog newIdentityResolutionView(
            ImportMaterialIdentityVm matImportVm,
            Frame parent) {
        // Also always modal and built without the factory.
        return new IdentityResolutionDialog(matImportVm, translation, parent, true);
    }

    /**
     * The caller chooses modality here, and the parent is a Dialog rather than a frame.
     */
    public MigrationDialog newMigrationDialog(MigrationVm viewModel, Dialog parent, boolean modal) {
        return new MigrationDialog(translation, parent, modal, viewModel);
    }

    public ConnectingDatabaseDialog newConnectingDatabaseDialog(
            ConnectingDatabaseVm vm,
            Window parent,
            Dialog.ModalityType modal) {
        // Takes a Dialog.ModalityType instead of a boolean, so the caller can pick any AWT
        // modality.
        return new ConnectingDatabaseDialog(this, translation, vm, parent, modal);
    }

    public DatabaseConnectDialog newDatabaseConnectDialog(
            PAMFrame f,
            DatabaseDialog databaseDialog,
            UUID dbId,
            String databaseName,
            String server,
            String path,
            boolean savePassword) {
        // All connection values are passed on unchanged in the order given.
        return new DatabaseConnectDialog(this, f, databaseDialog, dbId, databaseName, server, path, savePassword);
    }

    public DatabaseSelectPanel newDatabaseSelectPanel(PAMFrame pamFrame) {
        return new DatabaseSelectPanel(this, pamFrame);
    }

    public MaterialCopyDialog newMaterialCopyDialog(PAMFrame frame, Material mat) {
        return new MaterialCopyDialog(this, frame, mat);
    }

    public MaterialSelectPanel newMaterialSelectPanel(PAMFrame frame) {
        return new MaterialSelectPanel(this, frame);
    }

    public DatabaseCopy newDatabaseCopy(PAMFrame f, DatabaseDialog dbDialog, UUID dbId, String dName, String dS, String dN) {
        // Passes dName, dS and dN on in that order.
        return new DatabaseCopy(this, f, dbDialog, dbId, dName, dS, dN);
    }
}
