/*
 * Holds one filter condition as an attribute, an operator and a string value; the no-argument
 * constructor leaves all three null, and the final getters expose them without any setters.
 */
package com.garletia.mmc;

import java.io.Serializable;

public class Criterion implements Serializable 
{
	private static final long serialVersionUID = 1L;

	private Attribute attribute;
	
	private Operator operator;
	
	private String value;

	public Criterion() 
	{
	}

	public Criterion(Attribute attribute, Operator operator, String value)
	{
		this.attribute = attribute;
		this.operator = operator;
		this.value = value;
	}

	public final Attribute getAttribute() 
	{
		return this.attribute;
	}

	public final Operator getOperator() 
	{
		return this.operator;
	}

	public final String getValue() 
	{
		return this.value;
	}
}
