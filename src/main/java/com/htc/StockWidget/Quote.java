/*
 * Holds one stock quote's values, set once by the constructor and afterwards read or changed
 * directly through the public fields.
 */
package com.htc.StockWidget;

public class Quote {
	public String name;
	public String symbol;
	public float price;
	public float change;
	public float changePercent;
	public float open;
	public float high;
	public float low;
	public long volume;
	public String link;
	public float sequence;
	public long timestamp;
	
	/**
	 * Package-private, so quotes are created only inside this package; each argument is stored
	 * unchanged in the field of the same name.
	 */
	Quote(String name, String symbol, float price, float change, 
		float changePercent, float open, float high, float low, long volume,
		String link, float sequence, long timestamp) {
		this.name = name;
		this.symbol = symbol;
		this.price = price;
		this.change = change;
		this.changePercent = changePercent;
		this.open = open;
		this.high = high;
		this.low = low;
		this.volume = volume;
		this.link = link;
		this.sequence = sequence;
		this.timestamp = timestamp;
	}
}
