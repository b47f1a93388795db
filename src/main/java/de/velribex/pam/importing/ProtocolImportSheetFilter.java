package de.velribex.pam.importing;

import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.ResultTripel;

import java.util.ArrayList;

/**
 * This class stores the settings for the import of one sheet with the {@link CsvImport}
 */
public class ProtocolImportSheetFilter {
  private String sheetName = "";

  private final ArrayList<ProtocolImportProperty> properties = new ArrayList<>();

  public ProtocolImportSheetFilter(String sheetName) {
    this.sheetName = sheetName;
  }

  public ProtocolImportSheetFilter() {
  }

  /**
   * @return The name of this sheet filter. Only sheets with this name will be filtered with this sheet filter.
   */
  public String getSheetName() {
    return sheetName;
  }

  /**
   * @param sheetName The name of this sheet filter. Only sheets with this name will be filtered with this sheet filter.
   */
  public void setSheetName(String sheetName) {
    this.sheetName = sheetName;
  }

  /**
   * Adds a property for the import.
   * @param newProperty The property, that should be added.
   */
  public void addProperty(ProtocolImportProperty newProperty) {
    this.properties.add(newProperty);
  }

  /**
   * Imports the data of a protocol with this filter.
   * @param mat The material where the data is imported.
   * @param newMaterial Whether the material is a new one.
   * @param sheetContent The data to be imported.
   */
  public void importProtocol(Material mat, boolean newMaterial, ArrayList<ArrayList<String>> sheetContent) {
    for (ProtocolImportProperty property : properties) {
      importProperty(mat, newMaterial, property, sheetContent);
    }
  }

  private void importProperty(Material mat, boolean newMaterial, ProtocolImportProperty property, ArrayList<ArrayList<String>> fileContent) {
    if (property.isMeasurment()) {
      String[] measurmentCollumn = CsvImport.getMeasurmentCollumn(fileContent, property);
      addMeasurmentSubType(measurmentCollumn, mat, property);
    } else {
      String value = CsvImport.getCell(fileContent, property);
      // A property whose cell isn't found leaves the material unchanged.
      if (value != null) {
        property.setProperties(mat, newMaterial, value);
      }
    }
  }

  /**
   * Each measurement property picks an existing measurement of its type, and a free type must also
   * match the name ignoring case and outer spaces. Without a break the last match wins. With no
   * match, a new measurement fills the first empty slot or the array grows by one.
   */
  private void addMeasurmentSubType(String[] measurmentCollumn, Material mat, ProtocolImportProperty property) {
    Measurement[] measurements = mat.measurementRefs;
    final ArrayList<ProtocolImportMeasurementProperty> mProperties = property.getMeasurmentProperties();
    for (int m = 0; m < mProperties.size(); m++) {
      final ProtocolImportMeasurementProperty mProp = mProperties.get(m);
      Measurement importMeasurement = null;
      if (measurements != null) {
        for (Measurement measurement : measurements) {
          if (measurement != null && measurement.type == mProp.getMeasurmentType()) {
            if (mProp.getMeasurementType() == ProtocolImportMeasurementProperty.ProtocolImportMeasurementType.FREE_MEASURMENT_TYPE) {
              if (measurement.name.trim().toLowerCase().equals(mProp.getMeasurmentName().trim().toLowerCase())){
                importMeasurement = measurement;
              }
            } else {
              importMeasurement = measurement;
            }
          }
        }
      } else {
        // A missing array becomes one empty slot, so the new measurement below lands at index 0.
        measurements = new Measurement[1];
        mat.measurementRefs = measurements;
      }

      if (importMeasurement == null) {
        importMeasurement = new Measurement();
        // Starts with two values; setting a second input raises it to three.
        importMeasurement.noOfValues = 2;

        boolean insert = false;
        for (int i = 0; i < measurements.length; i++) {
          if (measurements[i] == null) {
            insert = true;
            measurements[i] = importMeasurement;
            break;
          }
        }
        if (!insert) {
          // The grown array is assigned back to the material so the next sub-property sees the new
          // measurement.
          measurements = new Measurement[measurements.length + 1];
          for (int i = 0; i < mat.measurementRefs.length; i++) {
            measurements[i] = mat.measurementRefs[i];
          }
          measurements[measurements.length - 1] = importMeasurement;
          mat.measurementRefs = measurements;
        }
      }

      ArrayList<Double> values = new ArrayList<>();
      // Values that don't parse are dropped, so row i of the triples is the i-th parsable cell,
      // not row i of the column. A decimal comma is accepted: "1,5" becomes 1.5.
      for (String element : measurmentCollumn) {
        try {
          values.add(Double.parseDouble(element.replace(",", ".")));
        } catch (NumberFormatException ignore) {
          // Cells that can't be parsed as a number are skipped.
        }
      }

      // Name and type are overwritten even on a matched measurement.
      importMeasurement.name = mProp.getMeasurmentName();
      importMeasurement.type = mProp.getMeasurmentType();
      importMeasurement.materialId = mat.id;

      String unitValue = "";
      if (mProp.getUnitType() == ProtocolImportMeasurementProperty.ProtocolImportMeasurementUnit.DEFAULT) {
        unitValue = ProtocolImportMeasurementProperty.ProtocolImportMeasurementType.getDefaultUnit(mProp.getMeasurementType(), mProp.getInOutType());
      } else {
        unitValue = mProp.getUnitValue();
      }

      switch (mProp.getInOutType()) {
        case INPUT_VALUE_1:
          importMeasurement.inputName1 = mProp.getMeasurmentSubTypeName();
          importMeasurement.inputUnit1 = unitValue;
          importMeasurement.inputScaling1 = mProp.isLogScaling()? 41:40;
          break;
        case INPUT_VALUE_2:
          importMeasurement.inputName2 = mProp.getMeasurmentSubTypeName();
          importMeasurement.inputUnit2 = unitValue;
          importMeasurement.inputScaling2 = mProp.isLogScaling()? 41:40;
          importMeasurement.noOfValues = 3;
          break;
        // Default stores the output value
        default:
          importMeasurement.outputName = mProp.getMeasurmentSubTypeName();
          importMeasurement.outputUnit = unitValue;
          importMeasurement.outputScaling = mProp.isLogScaling()? 41:40;
          break;
      }

      ResultTripel[] resultTriple = importMeasurement.resTripelRefs;
      // The triple array is kept only if its length equals the parsed value count, so separate
      // input and output columns fill the same rows. Example: 10 inputs and then 9 outputs give a
      // fresh array of 9, and the inputs are lost.
      if (resultTriple == null || resultTriple.length != values.size()) {
        resultTriple = new ResultTripel[values.size()];
        importMeasurement.resTripelRefs = resultTriple;
      }

      for (int i = 0; i < values.size(); i++) {
        if (resultTriple[i] == null) {
          resultTriple[i] = new ResultTripel(null, null, null);
        }

        switch (mProp.getInOutType()) {
          case INPUT_VALUE_1:
            resultTriple[i].input1 = values.get(i);
            break;
          case INPUT_VALUE_2:
            resultTriple[i].input2 = values.get(i);
            break;
          // Default stores the output value
          default:
            resultTriple[i].output = values.get(i);
            break;
        }
      }
    }
  }

  public ArrayList<ProtocolImportProperty> getProperties() {
    return properties;
  }
}
