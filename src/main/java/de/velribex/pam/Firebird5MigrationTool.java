/*
 * Starts a migration dialog on the Swing event thread after loading config, look and feel and
 * German translations. A view model built from the default child view model factory detects
 * settings from the default database list, lists upgradable databases, and is then handed to the
 * dialog. Detection must run before listing, and the ini file loads before the look and feel.
 */
package de.velribex.pam;

import com.formdev.flatlaf.FlatLaf;

import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.gui.Firebird5MigrationDialog;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.gui.viewmodels.Firebird5MigrationVm;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLInvalidAuthorizationSpecException;

import javax.swing.SwingUtilities;

/**
 * A class to quickly and dirtily execute the migration.
 *
 */
public class Firebird5MigrationTool  {

    Path oldFirebird25Dir = Path.of("");
    Path directory25 = Path.of("E:\\ah2\\pam\\issues\\fb259cve\\Firebird-2.5.9.27139-0_Win32");
    Path directory50 = Path.of("C:\\Program Files\\Firebird\\Firebird_5_0");

    String passwordSysdba25 = "masterkey";
    String passwordSysdba50 = "masterkey";

    /**
     * Launch the application.
     */
    public static void main(String[] args) throws Exception {
        // All setup runs inside invokeLater so Swing components are built on the event dispatch
        // thread; main itself returns at once.
        SwingUtilities.invokeLater(() -> {
            // Set before the look and feel is loaded below, so it is in place when that look and
            // feel is applied.
            System.setProperty("flatlaf.menuBarEmbedded", "false");

            // set default properties for all already loaded themes
            FlatLaf.registerCustomDefaultsSource("de.velribex.pam.resources");

            Config.loadIniFile();
            PAMFrame.loadLookAndFeel();

            try
            {

                // If the German translation fails to load, the error is only printed and startup
                // continues.
                Translation.setDefaultInstance(Translation.tryGetForLanguage("de"));
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            ChildViewModels.ChildViewModelsFactory childViewModelsFactory = ChildViewModels.ChildViewModelsFactory.makeDefault();

            Firebird5MigrationVm vm = new Firebird5MigrationVm(childViewModelsFactory);
            vm.detectSettings(DatabaseList.getDefault());
            try {

                // Lists with the sysdba password that detectSettings found. An authorization
                // failure is only printed; the dialog still opens.
                vm.listUpgradableDbs(new String(vm.firebird2SysdbaPassword().get()));
            } catch (SQLInvalidAuthorizationSpecException e) {
                e.printStackTrace();
            }
            Firebird5MigrationDialog diag = new Firebird5MigrationDialog(null, false, vm, Translation.getDefault());
            // The legacy opener gets the same factory that built the view model, so both use one
            // source of child view models.
            ChildViewModels.legacyOpenDialog(vm, diag, Firebird5MigrationDialog.class, childViewModelsFactory);
        });

    }

}
