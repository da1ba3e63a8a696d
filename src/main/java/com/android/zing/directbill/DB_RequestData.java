/*
 * Holds the identifiers of one billing request; every field starts as an empty string rather than
 * null.
 */
package com.android.zing.directbill;

public class DB_RequestData {
	/**
	 * game id
	 */
	public String appId = "";
	/**
	 * transaction ID
	 */
	public String transID = "";
	/**
	 * appdata
	 */
	public String appData = "";
	
	public String serverId = "";
	
	public String gameCode = "";
}
