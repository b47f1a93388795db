package de.velribex.pam.model;

import java.util.Objects;

/**
 * Used to show the relation of three Double values Can be seen as 'tripel' with
 * input1 as independent value on the x-axis, input2 is used for the curves and
 * output for the output value on the y-axis.
 * 
 */
public class ResultTripel {
	/**
	 * Uses the same three fields as equals. The fields are public and mutable, so changing one
	 * while the object sits in a hash set leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(input1, input2, output);
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( obj instanceof ResultTripel other) {
			return Objects.equals( input1, other.input1 )
					&& Objects.equals( input2, other.input2 )
					&& Objects.equals( output, other.output );
		}
		return false;
	}

	/**
	 * The Double values are immutable, so the copy shares no changeable state.
	 */
	public ResultTripel copy() {
		return new ResultTripel( input1, input2, output );
	}

	public Double input1;
	public Double input2;
	public Double output;
	
	/**
	 * constructor with three double values
	 */
	public ResultTripel(Double input1, Double input2, Double output) {
		this.input1 = input1;
		this.input2 = input2;
		this.output = output;
	}
	
	/**
	 * constructor with two values, input2 stays null
	 */
	public ResultTripel(Double input1, Double output) {
		this.input1 = input1;
		this.input2 = null;
		this.output = output;
	}
}
