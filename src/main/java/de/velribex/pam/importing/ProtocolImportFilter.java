/*
 * Holds one protocol import filter: its name, a material-extension spec, a material-type spec and
 * the sheet filters. The two specs are either literal values or references of the form
 * "sheet_<name>: <type> <identifier>", which are resolved to a cell through CsvImport.
 * getExtension and getMaterialType overwrite their field with the resolved text, so later calls
 * see that value rather than the reference. The number returned by getExtension is meant as the
 * extension argument of getMaterialType, where it selects the Kind. An unknown material type makes
 * getMaterialType show a warning and a MaterialTypeDialog, then look the type up again.
 */
package de.velribex.pam.importing;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.gui.GuiFactory;
import de.velribex.pam.gui.MaterialTypeDialog;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.MaterialType;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;

public class ProtocolImportFilter {

    /**
     * The "-" defaults stay until the setters are called.
     */
    private String importFilterName = "Filter";
    private String materialExtension = "-";
    private String materialType = "-";
    private ArrayList<ProtocolImportSheetFilter> subFileFilter = new ArrayList<>();
    private final GuiFactory guiFactory;

    /**
     * A null guiFactory throws NullPointerException; the name may be null.
     */
    public ProtocolImportFilter(GuiFactory guiFactory, String importFilterName) {
        this.guiFactory = Objects.requireNonNull(guiFactory);
        this.importFilterName = importFilterName;
    }


    public String getImportFilterName() {
        return importFilterName;
    }


    public void setImportFilterName(String importFilterName) {
        this.importFilterName = importFilterName;
    }


    public ArrayList<ProtocolImportSheetFilter> getSubFileFilter() {
        return subFileFilter;
    }


    public void setSubFileFilter(ArrayList<ProtocolImportSheetFilter> subFileFilter) {
        this.subFileFilter = subFileFilter;
    }


    public String getMaterialExtension() {
        return materialExtension;
    }


    /**
     * The value is trimmed. Null is stored as null, which makes getExtension return -1.
     */
    public void setMaterialExtension(String material) {
        if (material !=null) {
            this.materialExtension = material.trim();
        } else {
            this.materialExtension = null;
        }
    }

    /**
     * @return The extension of the protocol;
     * 	1 : polymer
     * 	2 : filler
     * 	3 : polymer + polymer
     * 	4 : polymer + filler
     * 	-1: extension is not found in the imported protocol
     *
     */
    public int getExtension(ArrayList<ArrayList<String>> fileContent) {

        if (materialExtension == null) {
            return -1;
        }

        // Example: "Sheet_Data: T id" gives the sheet name "data", the type "T" and the identifier
        // "id". The matching cell's text then replaces materialExtension.
        if (materialExtension.toLowerCase().contains("sheet")) {
            try {
                String sheetName = materialExtension.substring(0, materialExtension.indexOf(":")).toLowerCase().trim().replace("sheet_", "");
                materialExtension = materialExtension.substring(materialExtension.indexOf(":")+1).trim();
                ProtocolImportProperty property = new ProtocolImportProperty();
                property.setType(materialExtension.split(" ")[0]);
                property.setProtocolIdentifier(materialExtension.split(" ")[1]);
                ArrayList<ArrayList<String>> sheetContent = CsvImport.getSheetContent(fileContent, sheetName);

                materialExtension = CsvImport.getCell(sheetContent, property);
                // A missing cell ends the method with -1 before any name matching.
                if (materialExtension == null) {
                    return -1;
                }
            } catch (Exception e) {
                // After this warning, matching continues with materialExtension as it stands at
                // the point of failure.
                Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("ParseError") + ": " + Translation.getDefault().getText("MaterialType"));
            }
        }

        // All comparisons ignore case and surrounding whitespace.
        if (materialExtension.toLowerCase().trim().equals("polymer")
                || materialExtension.toLowerCase().trim().equals("plastic")) {
            return 1;
        } else if (materialExtension.toLowerCase().trim().equals("filler")) {
            return 2;
        } else if (materialExtension.replace(" ", "").replace("-", "").toLowerCase().trim().equals("polymerpolymer")
                || materialExtension.replace(" ", "").replace("-", "").toLowerCase().trim().equals("plasticplastic")) {
            return 3;
        } else if (materialExtension.replace(" ", "").replace("-", "").toLowerCase().trim().equals("polymerfiller")
                || materialExtension.replace(" ", "").replace("-", "").toLowerCase().trim().equals("plasticfiller")) {
            return 4;
        }
        // Any other text, for example "resin", gives -1.
        return -1;
    }


    /**
     * The extension value is converted by Kind.forValue and restricts the lookup to that kind.
     */
    public MaterialType getMaterialType(ArrayList<ArrayList<String>> fileContent, int extension) {

        if (materialType == null) {
            return null;
        }

        if (materialType.toLowerCase().contains("sheet")) {
            try {
                // Two colon-prefixed parts are stripped. In "Sheet_Data: T id", the second indexOf
                // returns -1, so substring(0) leaves "T id" unchanged.
                String sheetName = materialType.substring(0, materialType.indexOf(":")).toLowerCase().trim().replace("sheet_", "");
                materialType = materialType.substring(materialType.indexOf(":")+1).trim();
                materialType = materialType.substring(materialType.indexOf(":") + 1).trim();
                ProtocolImportProperty property = new ProtocolImportProperty();
                property.setType(materialType.split(" ")[0]);
                property.setProtocolIdentifier(materialType.split(" ")[1]);
                ArrayList<ArrayList<String>> sheetContent = CsvImport.getSheetContent(fileContent, sheetName);
                materialType = CsvImport.getCell(sheetContent, property);
            }
            catch (Exception e) {
                Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("ParseError") + ": " + Translation.getDefault().getText("MaterialType"));
                // With a null name, the dialog branch below is skipped.
                materialType = null;
            }
        }

        // The name lookup is case-insensitive and limited to the given kind.
        Optional<MaterialType> foundType = DataAccess.getMaterialTypeWithCaseInsensitiveName(materialType, Kind.forValue(extension));
        if (foundType.isPresent()) {
            return foundType.get();
        }
        if (materialType != null) {
            // material type does not exists
            Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("MaterialType") + " '" +
                            materialType + "' " + Translation.getDefault().getText("MaterialTypeNotExists"));
            // The dialog is prefilled with the unknown name. The lookup is repeated after
            // setVisible returns, so a type created meanwhile is found; otherwise the result is
            // null.
            MaterialTypeDialog dialog = guiFactory.newMaterialTypeDialog(PAMFrame.pamFrame, Translation.getDefault().getText("MaterialTypeDialogTitle"), true);
            dialog.setMaterialTypeName(materialType);
            dialog.setVisible(true);
            return DataAccess.getMaterialTypeWithCaseInsensitiveName(materialType, Kind.forValue(extension)).orElse(null);
        }
        return null;
    }


    /**
     * The value is trimmed, and null stays null, which makes getMaterialType return null at once.
     */
    public void setMaterialType(String materialType) {
        if (materialType != null) {
            this.materialType = materialType.trim();
        } else {
            this.materialType = null;
        }
    }


    public String getMaterialType() {
        return materialType;
    }
}
