/*
 * Carries one finance reply: a type code, a status code, a transaction time and an untyped result,
 * with constants naming the allowed codes.
 */
package com.htc.StockWidget;

public class FinanceResponse {

	//response.type
    public final static int FINANCE_TYPE_UNKNOW = -1;
	public final static int FINANCE_TYPE_QUOTE = 0;
	public final static int FINANCE_TYPE_CHART = 1;
	public final static int FINANCE_TYPE_SYMBOL = 2;
	public final static int FINANCE_TYPE_NUMBER = 3;

	public final static int FINANCE_STATUS_SUCCESS = 0;
	/**
	 * NO_DATA and NETWORK_ERROR share -2, as TIMEOUT and LOCAL_ERROR share -3, so comparing
	 * against one also matches the other.
	 */
	public final static int FINANCE_STATUS_NO_DATA = -2;
	public final static int FINANCE_STATUS_TIMEOUT = -3;
	public final static int FINANCE_STATUS_NETWORK_ERROR = -2;
	public final static int FINANCE_STATUS_LOCAL_ERROR = -3;
	public final static int FINANCE_STATUS_REQUEST_ERROR = -1;
	
	/**
	 * A new response starts as unknown type with the request-error status until filled.
	 */
	int type = -1;
	int status = -1;
	long transactionTime = 0;
	Object result = null;		
}
