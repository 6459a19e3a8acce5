/*
 * Holds one ticker's name, symbol, exchange and link. toString prints it as name[symbol], for
 * example Acme[ACM].
 */
package com.htc.StockWidget;

public class Symbol {
	public String name;
	public String symbol;
	public String exchange;
	public String link;

	Symbol(String n, String s, String e, String l) {
		name = n;
		symbol = s;
		exchange = e;
		link = l;
	}

	@Override
	public String toString() {
		return name + "[" + symbol + "]";
	}
}
