package com.android.zing.directbill;

/**
 * Numeric codes go out as the "pmcid" billing parameter through getType().
 */
public enum DB_DirectBillChannel {
	/**
	 * billing channel is unknown
	 */
	UNKNOWN(-1),
	/**
	 * let user choose billing channel
	 */
	LET_USER_CHOOSE(0),
	/**
	 * ZingCard
	 */
	ZINGCARD(1),
	/**
	 * mobi phone card
	 */
	TELCO_MOBI(2),
	/**
	 * vina phone card
	 */
	TELCO_VINA(3),
	/**
	 * vietel phone card
	 */
	TELCO_VIETTEL(4);

	private final int type;

	private DB_DirectBillChannel(int type) {
		this.type = type;
	}

	public String getType() {
		return String.valueOf(this.type);
	}
	
	/**
	 * Accepts the numeric code or the card name, for example "3" or "VinaCard" gives TELCO_VINA.
	 * Any other text, including null, gives UNKNOWN. LET_USER_CHOOSE is never returned here.
	 */
	public static DB_DirectBillChannel getValueOf(String type){
		try {
			if ("1".equals(type) || "ZingCard".equals(type)) {
				return ZINGCARD;
			} else if ("2".equals(type) || "MobiCard".equals(type)) {
				return TELCO_MOBI;
			} else if ("3".equals(type) || "VinaCard".equals(type)) {
				return TELCO_VINA;
			} else if ("4".equals(type) || "VietelCard".equals(type)) {
				return TELCO_VIETTEL;
			}
		} catch (Exception ex) {
			return UNKNOWN;
		}
		
		return UNKNOWN;
	}
}
