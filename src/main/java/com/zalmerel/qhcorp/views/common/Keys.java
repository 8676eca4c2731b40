/*
 * Holds shared constants: preference keys with the defaults Utils returns when nothing is stored,
 * a debug switch that Utils.Logger reads, and a fixed interval.
 */
package com.zalmerel.qhcorp.views.common;

public class Keys {


	public static final Boolean DEBUG = false;
	public static final String TOKEN = "token";
	public static final String IMAGE_FORMAT = ".png";
	/**
	 * In milliseconds: 1000 * 60 * 2 = 120000.
	 */
	public static final int INTERVAL = 1000 * 60 * 2; //2 minutes
	public static final String PK = "pk";
	public static final String EMAIL_NAUTA = "Email.Nauta";
	public static final String PASSWORD_NAUTA = "Password.Nauta";

	public static final String KEY_FILTERS = "FILTERS";
	public static final String DEFAULTS_VALUE_FILTER = "All";

	public static final String KEY_CURRENCY = "CURRENCY";
	public static final String DEFAULTS_VALUE_CURRENCY = "USD";
}
