package de.velribex.pam.importing;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Filters a given file for pairs and triples of values, which can be used for
 * importing data e.g. as part of a protocol
 *
 */
public class ImportValueFilter {

  /** Logger */
  private static final Logger LOGGER = Utils.getLogger(ImportValueFilter.class);

  /**
   * Reads the file and filters for pairs or triples.
   *
   * @param fileName
   *                name of the file to be imported
   * @param isTriple
   *                true if triple filter is used, else pair filter
   * @param tripleNames
   *                names of the values
   * @return triples or pairs in a two dimensional array
   * @throws PAMException
   *                 Throws an error, if the file can not be read or contains
   *                 no usable values.
   */
  public double[][] importValue(String fileName, boolean isTriple, String[] tripleNames) throws PAMException {

    double[] importValues = null;
    double[][] result = null;

    Vector<double[]> vec = new Vector<>();
    String line = null;
    String input1 = null;
    String input2 = null;
    String output = null;
    boolean wrongDetermination = false;

    BufferedReader in = null;

    // The separator is found by a separate full read of the file before parsing starts.
    String seperator = findSeperatorForCSV(fileName);

    try {
      FileReader reader = new FileReader(fileName, Utils.NATIVE_ENCODING);
      in = new BufferedReader(reader);
      line = in.readLine();
      // An empty file is reported as an error, not returned as an empty array.
      if (line == null) {
        throw new PAMException(Translation.getDefault().getText("ImportFilterInputError") + "\n" + Translation.getDefault().getText("ImportFilterNoDataInFile"));
      }
      LOGGER.fine("SEPERATOR: " + seperator);
      while (line != null) {

        // StringTokenizer merges consecutive separators and skips empty tokens, so "1;;2" counts
        // as 2 tokens.
        StringTokenizer st = new StringTokenizer(line, seperator);
        int ct = st.countTokens();

        // A count mismatch only adds a hint to the error when no line is usable at all.
        if ((ct == 2) && (isTriple)) {
          wrongDetermination = true;
        }
        if ((ct == 3) && (!isTriple)) {
          wrongDetermination = true;
        }

        // value is a pair
        if ((ct == 2) && (!isTriple)) {
          // split in and out
          input1 = formatDecimalSeparator(st.nextToken());
          output = formatDecimalSeparator(st.nextToken());
          // try to reformat
          try {
            // Tokens never contain the separator, so a decimal comma only survives to be converted
            // in ';' files. The next line must be read before continue, or the loop would never
            // end.
            importValues = new double[] { Double.parseDouble(input1), Double.parseDouble(output) };
          } catch (NumberFormatException e) {
            line = in.readLine();
            continue;
          }
        }
        // value is a triple
        else if ((ct == 3) && (isTriple)) {
          // split in and out
          input1 = formatDecimalSeparator(st.nextToken());
          input2 = formatDecimalSeparator(st.nextToken());
          output = formatDecimalSeparator(st.nextToken());
          // try to reformat
          try {
            importValues = new double[] { Double.parseDouble(input1), Double.parseDouble(input2), Double.parseDouble(output) };
          } catch (NumberFormatException e) {
            line = in.readLine();
            continue;
          }
        }
        // value not useable
        else {
          // Lines with another token count, such as headers, are skipped silently.
          line = in.readLine();
          continue;
        }
        vec.add(importValues);
        line = in.readLine();
      }
      if (!vec.isEmpty()) {
        // Each entry holds 2 values for pairs or 3 for triples, in file order.
        result = vec.toArray(new double[0][]);
      } else {
        String except = Translation.getDefault().getText("ImportFilterInputError") + "\n" + Translation.getDefault().getText("ImportFilterWrongDataInFile");
        if (wrongDetermination) {
          except += "\n";
          except += Translation.getDefault().getText("PossibleWrongAllocation");
          except += " (";
          if (isTriple) {
            except += Translation.getDefault().getText("PairInsteadOfTriple");
          } else {
            except += Translation.getDefault().getText("TripleInsteadOfPair");
          }
          except += ")";
        }
        throw new PAMException(except);
      }
    } catch (IOException exc) {
      LOGGER.log(Level.WARNING, "Encountered Exception", exc);
      throw new PAMException(Translation.getDefault().getText("ImportFilterInputError"));

    } catch (NumberFormatException nfe) {
      LOGGER.log(Level.WARNING, "Encountered Exception", nfe);
      throw new PAMException(Translation.getDefault().getText("ImportFilterNumberFormatError") + ":\n" + line);

    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          LOGGER.log(Level.WARNING, "Encountered Exception", e);
        }
      }
    }
    return result;
  }

  /**
   * Formats the decimal separator from German ',' to java-standard '.'
   *
   * @param line
   *                line to be changed
   * @return the changed line
   */
  private String formatDecimalSeparator(String line) {
    return line.replace(',', '.');
  }

  /**
   * Determines the used separator in the given CSV file: ';' if a ';' is
   * used in the file, otherwise ','.
   *
   * @param file
   *                name of the file to be filtered
   * @return ',' or ';'
   */
  private static String findSeperatorForCSV(String file) {
    FileReader in;
    String s;
    BufferedReader inBuffer = null;
    try {
      in = new FileReader(file, Utils.NATIVE_ENCODING);
      inBuffer = new BufferedReader(in);
      while ((s = inBuffer.readLine()) != null) {
        // One ';' anywhere in the file makes ';' the separator for every line.
        if (s.indexOf(';') >= 0) {
          return ";";
        }
      }
    } catch (IOException iox) {
      // A read error falls back to ",".
      LOGGER.log(Level.WARNING, "Failed to read file", iox);
    } finally {
      if (inBuffer != null) {
        try {
          inBuffer.close();
        } catch (IOException e1) {
          LOGGER.log(Level.WARNING, "Encountered Exception", e1);
        }
      }
    }
    return ",";
  }

  /**
   * Checks if the file contains measurement pairs.
   *
   * @param file
   *                name of the file to be checked
   * @return true, if the file contains measurement pairs else false
   */
  public static boolean fileContainsMeasurementPairs(String file) {
    boolean result = false;
    FileReader in;
    String s;
    BufferedReader inBuffer = null;
    String seperator = findSeperatorForCSV(file);
    try {
      in = new FileReader(file, Utils.NATIVE_ENCODING);
      inBuffer = new BufferedReader(in);
      while ((s = inBuffer.readLine()) != null) {
        int numberOfSeperators = 0;
        // Counts separators followed by an ASCII digit or a space; the last character is never
        // examined. With ';', "1,5;2,0" counts 1 and gives true, while "1;2;3" counts 2.
        for (int l = 0; l < s.length() - 1; l++) {
          if (s.substring(l, l + 1).equals(seperator) && (Utils.isAsciiDigit(s.charAt(l + 1)) || s.substring(l + 1, l + 2).equals(" "))) {
            numberOfSeperators++;
          }
        }
        if (numberOfSeperators == 1) {
          return true;
        }
      }
    } catch (IOException iox) {
      LOGGER.log(Level.WARNING, "Failed to read file", iox);
    } finally {
      if (inBuffer != null) {
        try {
          inBuffer.close();
        } catch (IOException e1) {
          LOGGER.log(Level.WARNING, "Encountered Exception", e1);
        }
      }
    }
    // False when no line has exactly one such separator, or when reading fails.
    return result;
  }

}
