/*
 * Holds one measurement row as public mutable fields, plus an array of ResultTripel points.
 * Equality and hashing compare content only, ignoring id, materialId and both timestamps, and
 * treat a null second input name or unit as the empty string. The temperature and pressure
 * extractors read distinct input1 and input2 values from the point array. getPressures reorders
 * that array in place, so calling it changes what getTemperatures returns afterwards.
 */
package de.velribex.pam.model;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

/**
 * Ausgelesene Daten aus der Tabelle Measurement
 *
 */
public class Measurement {
	
	public int id;
	public int materialId;
		
	public String name;
	public String editor;
	public Timestamp dateCreated;
	public Timestamp dateChanged;
	public int noOfValues = -1;
	public String inputName1;
	public String inputUnit1;
	public int inputScaling1;
	public String inputName2;
	public String inputUnit2;
	public int inputScaling2;
	public String outputName;
	public String outputUnit;
	public int outputScaling;
	public String text;
	public int type;
	
	/**
	 * Measured points; must be non-null for the extractors, sorters and copy, which iterate it
	 * directly.
	 */
	public ResultTripel[] resTripelRefs;
		
	/**
	 * Hashes the same fields equals compares, with the same null-to-empty mapping for inputName2
	 * and inputUnit2, so equal objects get equal hashes.
	 */
	public int hashCode() {
		return Objects.hash(editor,inputName1,inputName2==null ? "" : inputName2,inputScaling1,inputScaling2,inputUnit1,inputUnit2==null ? "" : inputUnit2,
				name,noOfValues,outputName,outputScaling,outputUnit,Arrays.hashCode(resTripelRefs),text,type);
	}
	
	public boolean equals(Object obj) {
		if(this==obj) return true;
		if(obj==null) return false;
		if(!(obj instanceof Measurement)) return false;
		else {
			Measurement other = (Measurement)obj;
			if(!Objects.equals(editor,other.editor)) return false;
			if(!Objects.equals(inputName1,other.inputName1)) return false;
			// A null name here equals an empty or null name there, and below a null other name is
			// compared as the empty string.
			if(inputName2==null) {
				if(other.inputName2!=null && !other.inputName2.equals("")) return false;
			} else {
				if(!inputName2.equals(other.inputName2==null ? "" : other.inputName2)) return false;
			}
			if(inputScaling1!=other.inputScaling1) return false;
			if(inputScaling2!=other.inputScaling2) return false;
			if(!Objects.equals(inputUnit1,other.inputUnit1)) return false;
			if(inputUnit2==null) {
				if(other.inputUnit2!=null && !other.inputUnit2.equals("")) return false;
			} else {
				if(!inputUnit2.equals(other.inputUnit2==null ? "" : other.inputUnit2)) return false;
			}
			if(!Objects.equals(name,other.name)) return false;
			if(noOfValues!=other.noOfValues) return false;
			if(!Objects.equals(outputName,other.outputName)) return false;
			if(outputScaling!=other.outputScaling) return false;
			if(!Objects.equals(outputUnit,other.outputUnit)) return false;
			// Points are compared element by element in array order, so the same points in another
			// order make the measurements unequal.
			if(!Arrays.equals(resTripelRefs,other.resTripelRefs)) return false;
			if(!Objects.equals(text,other.text)) return false;
			if(type!=other.type) return false;
		}
		return true;
	}

	/**
	 * Both timestamps come from one Date, so a new measurement starts with created and changed
	 * equal; type stays 0 and the point array is empty.
	 */
	public Measurement() {
		name = Translation.getDefault().getText("FreierMesstyp");
		editor = "";
		Date dateDate = new Date();
		dateCreated = new Timestamp(dateDate.getTime());
		dateChanged = new Timestamp(dateDate.getTime());
		noOfValues = 2;
		inputName1 = "x1";
		inputUnit1 = "";
		inputScaling1 = 40;
		inputName2 = "";
		inputUnit2 = "";
		inputScaling2 = 40;
		outputName = "y";
		outputUnit = "";
		outputScaling = 40;
		text = "";
		resTripelRefs = new ResultTripel[0];
	}
	
	/**
	 * Leaves id and materialId at 0; copy and the id-taking constructor keep them.
	 */
	public Measurement(String name, String editor, Timestamp dateCreated, Timestamp dateChanged, int noOfValues, String inputName1, String inputUnit1, int inputScaling1, String inputName2, String inputUnit2, int inputScaling2, String outputName, String outputUnit, int outputScaling, String text, int type, ResultTripel[] resTripelRefs) {
		this.name = name;
		this.editor = editor;
		this.dateCreated = dateCreated;
		this.dateChanged = dateChanged;
		this.noOfValues = noOfValues;
		this.inputName1 = inputName1;
		this.inputUnit1 = inputUnit1;
		this.inputScaling1 = inputScaling1;
		this.inputName2 = inputName2;
		this.inputUnit2 = inputUnit2;
		this.inputScaling2 = inputScaling2;
		this.outputName = outputName;
		this.outputUnit = outputUnit;
		this.outputScaling = outputScaling;
		this.text = text;
		this.type = type;
		this.resTripelRefs = resTripelRefs;
	}

	public String getName() {
		return name;
	}
	
	public String getInputName1() {
		return inputName1;
	}
	
	public String getInputName2() {
		return inputName2;
	}
	
	public String getOutputName() {
		return outputName;
	}
	
	public String getInputUnit1() {
		return inputUnit1;
	}
	
	public String getInputUnit2() {
		return inputUnit2;
	}
	
	public String getOutputUnit() {
		return outputUnit;
	}
	
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Extracts the different temperature values in all measured points in a list sorted by their occurrence in the table for x1
	 * See sort function for x2 ! A list for x2 is sorted in an increased way.
	 *
	 * @return an array with all occurring temperatures
	 */
	public double[] getTemperatures() {
		// Collapses only runs of equal adjacent input1 values, not all duplicates: input1 20, 20,
		// 30, 20 yields [20, 30, 20], so the result follows the array's current order.
		ArrayList<Double> temps = new ArrayList<>();
		Double lastVal = null;
		for(ResultTripel resTripelRef: resTripelRefs) {
			Double val = resTripelRef.input1;
			if(lastVal == null || lastVal.doubleValue() != val.doubleValue())
				temps.add(val);
			lastVal = val;
		}
		double[] result  = new double[temps.size()];
		for (int i = 0; i < temps.size(); i++) {
			Double val = temps.get(i);
			result[i] = val;
		}
		return result;
	}

	/**
	 * Extracts the different pressure/density values in all measured points.
	 *
	 * @return an array with all occurring pressure values in a sorted way increased
	 */
	public double[] getPressures() {
		// Sorting first turns run removal into full deduplication: input2 5, 3, 5 becomes 3, 5, 5
		// and yields [3, 5]. This reorders resTripelRefs for every later caller.
		sortForDensity();
		ArrayList<Double> temps = new ArrayList<>();
		Double lastVal = null;
		for(ResultTripel resTripelRef: resTripelRefs) {
			Double val = resTripelRef.input2;
			if(lastVal == null || lastVal.doubleValue() != val.doubleValue())
				temps.add(val);
			lastVal = val;
		}
		double[] result  = new double[temps.size()];
		for (int i = 0; i < temps.size(); i++) {
			Double val = temps.get(i);
			result[i] = val;
		}
		return result;
	}

	/**
	 * Sorts resTripelRefs in increased order by density
	 */
	public void sortForDensity() {
		// Returns only the sign of the input2 difference, since the double difference cannot be
		// returned as the int result.
		Comparator<Object> comp = (o1, o2) -> {
			ResultTripel rt1 = (ResultTripel) o1;
			ResultTripel rt2 = (ResultTripel) o2;
			double diff = rt1.input2 - rt2.input2;
			if (diff == 0)
				return 0;
			return (diff < 0) ? -1 : 1;
		};

		// Arrays.sort on objects is stable, so points with equal input2 keep their previous
		// relative order.
		Arrays.sort(resTripelRefs, comp);
	}

	/**
	 * Order function of the ResultTripelRefs array according to input1
	 * bubble sort is used here
	 */
	public void sortByInput1() {
		// Repeats passes until one makes no swap; swapping only on strict > keeps equal input1
		// values in their order, and an empty or one-element array needs a single pass.
		boolean sorted = false;
		while(!sorted) {
			sorted = true;
			for(int i=0; i<this.resTripelRefs.length-1; i++) {
				if(this.resTripelRefs[i].input1>this.resTripelRefs[i+1].input1) {
					ResultTripel temp = this.resTripelRefs[i];
					this.resTripelRefs[i] = this.resTripelRefs[i+1];
					this.resTripelRefs[i+1] = temp;
					sorted = false;
				}
			}
		}
	}
	
	/**
	 * Unlike the id-less constructor this keeps id and materialId; timestamps and each point go
	 * through their own copy helpers, while strings are shared because Java strings are immutable.
	 */
	public Measurement copy() {
		return new Measurement(this.id,this.materialId,this.name,this.editor,Utils.copy(this.dateCreated),Utils.copy(this.dateChanged),this.noOfValues,this.inputName1,this.inputUnit1,this.inputScaling1,
				this.inputName2,this.inputUnit2,this.inputScaling2,this.outputName,this.outputUnit,this.outputScaling,this.text,this.type,
				Arrays.stream(this.resTripelRefs).map(ResultTripel::copy).toArray(ResultTripel[]::new));
	}

	public Measurement(int id, int materialId, String name, String editor, Timestamp dateCreated, Timestamp dateChanged, int noOfValues, String inputName1, String inputUnit1, int inputScaling1,
			String inputName2, String inputUnit2, int inputScaling2, String outputName, String outputUnit, int outputScaling, String text, int type, ResultTripel[] resTripelRefs) {
		this.id = id;
		this.materialId = materialId;
		this.name = name;
		this.editor = editor;
		this.dateCreated = dateCreated;
		this.dateChanged = dateChanged;
		this.noOfValues = noOfValues;
		this.inputName1 = inputName1;
		this.inputUnit1 = inputUnit1;
		this.inputScaling1 = inputScaling1;
		this.inputName2 = inputName2;
		this.inputUnit2 = inputUnit2;
		this.inputScaling2 = inputScaling2;
		this.outputName = outputName;
		this.outputUnit = outputUnit;
		this.outputScaling = outputScaling;
		this.text = text;
		this.type = type;
		this.resTripelRefs = resTripelRefs;
	}
	
}
