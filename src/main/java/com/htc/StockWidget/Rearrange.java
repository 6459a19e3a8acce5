/*
 * Plain data holder: quote fields plus a type, a delete flag and two sequence values, with no
 * methods.
 */
package com.htc.StockWidget;

public class Rearrange {
boolean delflag;
String type;
Float originseq;
Float toseq;

String name;
String symbol;
Float price;
Float change;
Float percent;
}
