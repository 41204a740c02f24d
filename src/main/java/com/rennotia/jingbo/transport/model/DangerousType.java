/*
 * toString returns the label, so a view that shows items by toString, such as ArrayAdapter's,
 * shows the label.
 */
package com.rennotia.jingbo.transport.model;

/**
 * A dangerous-goods class: the label shown in the spinner and the value submitted.
 */
public class DangerousType {
	public String label;
	public int value;

	public DangerousType(String label, int value) {
		this.label = label;
		this.value = value;
	}

	@Override
	public String toString() {
		return label;
	}
}
