/*
 * Describes one form field: a display label, a key, a current string value, a hint and an input
 * type, plus flags for nullability, read-only state and an extra button. The constructors differ
 * only in which of type, nullable and readonly they set; any they omit keep the defaults "edit",
 * false and false. The value typed as Object in submitValue is held apart from the string value,
 * and jsonType defaults to "string".
 */
package com.rennotia.jingbo.transport.model;

public class SubmitModel {
	
	private String label;
	
	private String key;
	
	private String value;
	
	private String hint;
	
	/**
	 * Default type for every constructor that takes no type argument.
	 */
	private String type = "edit";
	
	/**
	 * Kept separate from value; it stays null until setSubmitValue is called.
	 */
	private Object submitValue;
	
	private String buttonText;
	public String showType;
	
	public String jsonType = "string";
	
	/**
	 * No constructor sets disallowSubmit, needButton or showType, so callers assign them directly.
	 */
	public boolean disallowSubmit = false;
	
	public boolean nullable = false;
	
	public boolean readonly = false;
	
	public boolean needButton = false;
	
	public SubmitModel(String label, String key, String value, String hint){
		this.label = label;
		this.key = key;
		this.value = value;
		this.hint = hint;
	}
	
	public SubmitModel(String label, String key, String value, String hint, String type){
		this.label = label;
		this.key = key;
		this.value = value;
		this.hint = hint;
		this.type = type;
	}
	
	
	/**
	 * Sets nullable while type stays "edit".
	 */
	public SubmitModel(String label, String key, String value, String hint, boolean nullable){
		this.label = label;
		this.key = key;
		this.value = value;
		this.hint = hint;
		this.nullable = nullable;
	}
	
	public SubmitModel(String label, String key, String value, String hint, boolean nullable, String type){
		this.label = label;
		this.key = key;
		this.value = value;
		this.hint = hint;
		this.nullable = nullable;
		this.type = type;
	}
	
	/**
	 * The only constructor that sets readonly; every other one leaves it false.
	 */
	public SubmitModel(String label, String key, String value, String hint, boolean nullable, String type, boolean readonly){
		this.label = label;
		this.key = key;
		this.value = value;
		this.hint = hint;
		this.nullable = nullable;
		this.type = type;
		this.readonly = readonly;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getSubmitValue() {
		return submitValue;
	}

	public void setSubmitValue(Object submitValue) {
		this.submitValue = submitValue;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

}
