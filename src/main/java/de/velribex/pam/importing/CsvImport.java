package de.velribex.pam.importing;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.gui.PAMFrame;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports necessary information to fill out
 * protocol fields or import measurements from a CSV file.
 *
 */
public class CsvImport {

  /** Logger */
  private static final Logger LOGGER = Utils.getLogger(CsvImport.class);

  /**
   * Parses the given file and returns its content, line by line, in an
   * ArrayList.
   *
   * @param file
   *                to parse
   * @return result or null in case of an error
   */
  public static ArrayList<ArrayList<String>> readCsv(File file) {
    try (FileInputStream fstream = new FileInputStream(file)) { // Open the file
      // Convert our input stream to a BufferedReader
      DataInputStream in = new DataInputStream(fstream);
      BufferedReader br = new BufferedReader(new InputStreamReader(in, Utils.NATIVE_ENCODING));
      String strLine;
      ArrayList<ArrayList<String>> rows = new ArrayList<>();
      while ((strLine = br.readLine()) != null) {
        // Read File Line By Line
        ArrayList<String> line = new ArrayList<>();
        // The row is added before it is filled, so a blank line still yields an empty row and row
        // indices keep matching file lines, which the up/down neighbour lookups rely on.
        rows.add(line);
        // Splits on ';' only, keeping empty cells between separators, but a trailing ';' or a
        // whitespace-only remainder adds no cell: "x;;y;" gives ["x", "", "y"].
        while (strLine.trim().length() > 0) {
          if (strLine.indexOf(";") != -1) {
            String cell = strLine.substring(0, strLine.indexOf(";"));
            line.add(cell);
            strLine = strLine.substring(strLine.indexOf(";") + 1);
          } else {
            line.add(strLine);
            strLine = "";
          }
        }
      }
      in.close();
      return rows;
    } catch (Exception e) { // Catch exception if any
      // Any failure, such as a missing file or a read error, is logged and turns into a null
      // result, so callers must check for null.
      LOGGER.log(Level.WARNING, "Encountered Exception", e);
      return null;
    }
  }

  /**
   * Determines the number of columns in the given text string.
   */
  private static int getNumberOfColumns(String strLine) {
    int numberOfRows = 0;
    int startPosition = 0;
    int result = 0;
    while (result != -1) {
      numberOfRows++;
      result = strLine.substring(startPosition).indexOf(";");
      startPosition = startPosition + result + 1;
    }
    return numberOfRows;
  }

  /**
   * Returns the cells content depending on the {@link ProtocolImportProperty}
   * which is applied.
   *
   * @param fileContent
   *                content
   * @param property
   *                protocol property
   * @return text in the cell
   */
  public static String getCell(ArrayList<ArrayList<String>> fileContent, ProtocolImportProperty property) {
    String identifier = property.getProtocolIdentifier().replace(" ", "").toLowerCase();
    for (int i = 0; i < fileContent.size(); i++) {
      ArrayList<String> line = fileContent.get(i);
      for (int j = 0; j < line.size(); j++) {
        // identifier detected
        if (line.get(j).replace(" ", "").toLowerCase().equals(identifier)) {
          String cell;
          switch (property.getType()) {
          case NEXTCELLINPUTRIGHT:
            cell = getCell(fileContent, i, j + 1);
            break;
          case NEXTCELLINPUTDOWN:
            cell = getCell(fileContent, i + 1, j);
            break;
          case NEXTCELLINPUTLEFT:
            cell = getCell(fileContent, i, j - 1);
            break;
          case NEXTCELLINPUTUP:
            cell = getCell(fileContent, i - 1, j);
            break;
          default:
            cell = null;
            break;
          }
          // Returns at the first matching cell in row order, even when its neighbour is missing,
          // so later occurrences are never tried.
          return cell;
        }
      }
    }
    return null;
  }

  /**
   * Tries to return the content of a specific cell, returns null if the cell
   * does not exist.
   */
  private static String getCell(ArrayList<ArrayList<String>> fileContent, int i, int j) {
    // Rows can differ in length, so the column is checked against this row; a negative index (left
    // of column 0, above row 0) gives null.
    if (i >= 0 && j >= 0 && fileContent.size() > i && fileContent.get(i).size() > j) {
      return fileContent.get(i).get(j);
    }
    return null;
  }

  /**
   * Returns the collumn with measurements depending on the given
   * ProtocolImportProperty.
   */
  public static String[] getMeasurmentCollumn(ArrayList<ArrayList<String>> fileContent, ProtocolImportProperty property) {
    ArrayList<String> resultArrayList = new ArrayList<>();
    // searching for identifier
    int identifierRow = -1;
    int identifierCollumn = -1;
    boolean identifierFound = false;
    for (int i = 0; i < fileContent.size() && !identifierFound; i++) {
      for (int j = 0; j < fileContent.get(i).size(); j++) {
        if (fileContent.get(i).get(j).replace(" ", "").toLowerCase().equals(property.getProtocolIdentifier().replace(" ", "").toLowerCase())) {
          identifierRow = i;
          identifierCollumn = j;
          identifierFound = true;
          break;
        }
      }
    }
    // identifier is not found, putting out a warning message.
    if (identifierRow == -1) {
      // Returns before the unit loop, so unit values of the measurement properties stay as they
      // were.
      Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().generateText("CsvImportIdentifierNotFound", property.getProtocolIdentifier()));
      return new String[0];
    } else {
      // identifier found
      switch (property.getType()) {
      case ROW: // extracting
        ArrayList<String> row = fileContent.get(identifierRow);
        // Takes every cell right of the identifier, empty cells included.
        for (int i = identifierCollumn + 1; i < row.size(); i++) {
          resultArrayList.add(row.get(i));
        }
        break;
      case COLUMN: // extracting (protocol format)
        for (int i = identifierRow + 1; i < fileContent.size(); i++) {
          if (fileContent.get(i).size() > identifierCollumn) {
            resultArrayList.add(fileContent.get(i).get(identifierCollumn)); // first measurement entry
            // Wide rows add two more values, 4 and 8 columns right of the identifier: with the
            // identifier in column 0, columns 0, 4 and 8 are read. Empty extra cells are skipped,
            // an empty first cell is kept.
            if (fileContent.get(i).size() > 10) {
              if (fileContent.get(i).size() > identifierCollumn + 4 && !fileContent.get(i).get(identifierCollumn + 4).isEmpty()) {
                resultArrayList.add(fileContent.get(i).get(identifierCollumn + 4)); // second measurement entry
              }
              if (fileContent.get(i).size() > identifierCollumn + 8 && !fileContent.get(i).get(identifierCollumn + 8).isEmpty()) {
                resultArrayList.add(fileContent.get(i).get(identifierCollumn + 8)); // third measurement entry
              }
            }
          }
        }
        break;
      default:
        // Other types give an empty result, but the unit values below are still set.
        Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("CsvImportWrongImportForMeasurement"));
        break;
      }
    }
    // Side effect: each measurement property gets its unit from the cell next to the identifier,
    // or "" when that cell does not exist.
    Iterator iterator = property.getMeasurmentProperties().iterator();
    while (iterator.hasNext()) {
      ProtocolImportMeasurementProperty mProp = (ProtocolImportMeasurementProperty) iterator.next();
      switch (mProp.getUnitType()) {
      case NEXTCELLINPUTRIGHT:
        if (fileContent.get(identifierRow).size() > identifierCollumn + 1) {
          mProp.setUnitValue(fileContent.get(identifierRow).get(identifierCollumn + 1));
        } else {
          mProp.setUnitValue("");
        }
        break;
      case NEXTCELLINPUTDOWN:
        if (fileContent.size() > identifierRow + 1 && fileContent.get(identifierRow + 1).size() > identifierCollumn) {
          mProp.setUnitValue(fileContent.get(identifierRow + 1).get(identifierCollumn));
        } else
          mProp.setUnitValue("");
        break;
      case NEXTCELLINPUTLEFT:
        if (identifierCollumn - 1 >= 0) {
          mProp.setUnitValue(fileContent.get(identifierRow).get(identifierCollumn - 1));
        } else
          mProp.setUnitValue("");
        break;
      case NEXTCELLINPUTUP:
        if (identifierRow - 1 >= 0 && fileContent.get(identifierRow - 1).size() > identifierCollumn) {
          mProp.setUnitValue(fileContent.get(identifierRow - 1).get(identifierCollumn));
        } else
          mProp.setUnitValue("");
        break;
      default:
        break;
      }
    }
    String[] result = new String[resultArrayList.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = resultArrayList.get(i);
    }
    return result;
  }

  /**
   * Returns the lines belonging to the designated sheet name,
   * as specified in the CSV files.
   * @param fileContent parsed csv file
   * @param sheetName name of the sheet
   * @return new file content containing the lines for the specified sheet
   */
  public static ArrayList<ArrayList<String>> getSheetContent(ArrayList<ArrayList<String>> fileContent, String sheetName) {
    ArrayList<ArrayList<String>> sheetContent = new ArrayList<>();
    boolean sheetContentReached = false;
    for (int i = 0; i < fileContent.size(); i++) {
      // Empty rows are never copied, so row indices in the sheet differ from those in the file.
      if (fileContent.get(i).size() > 0) {
        if (sheetContentReached) {
          // Any row whose first cell contains "sheetname" ends the sheet, even when it is not in
          // the "#sheetname:" form.
          if (fileContent.get(i).get(0).toLowerCase().contains("sheetname")) {
            return sheetContent;
          } else {
            // The row list itself is added, not a copy, so changes to it show in fileContent too.
            sheetContent.add(fileContent.get(i));
          }
        } else {
          if (fileContent.get(i).get(0).toLowerCase().contains("sheetname")) {
            String sheetNameLine = fileContent.get(i).get(0);
            // The marker row itself is not part of the result.
            if (isSheetIdentifier(sheetNameLine, sheetName)) {
              sheetContentReached = true;
            }
          }
        }
      }
    }
    // Reached when the sheet runs to the end of the file; an empty list when no marker matched.
    return sheetContent;
  }

  /**
   * Checks if the designated line represents the given sheet name entry.
   * @param line line to check
   * @param sheetName name of the sheet
   * @return true if the designated line is the correct, false if not.
   */
  private static boolean isSheetIdentifier(String line, String sheetName) {
    // Spaces are removed before the marker check, so "# Sheet Name :" is accepted.
    line = line.replace(" ", "").toLowerCase();
    if (!line.contains("#sheetname:")) {
      return false;
    }
    line = line.replace("#sheetname:", "").replace(".", "").replace("#", "");
    // "#SheetName: Data.1" and sheetName "Data 1" both reduce to "data1" and match.
    if (line.equals(sheetName.toLowerCase().replace(".", "").replace(" ", ""))) {
      return true;
    }
    return false;
  }

}
