/*
 * Both fields start empty, so a record that is never given values shows blank text rather than
 * null.
 */
package com.rennotia.jingbo.transport.model;

import java.io.Serializable;

/**
 * One entry of an order's status history: when it happened and what happened.
 */
public class OrderStatusComment implements Serializable {
	public String orderDate = "";
	public String orderComment = "";
}
