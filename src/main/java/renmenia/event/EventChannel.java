/*
 * Names the channels that EventManager keeps separate listener lists for.
 */
package renmenia.event;

public enum EventChannel {
	LOGIN,
	CREATE_ACCOUNT,
	NAVIGATION,
	DOWNLOAD_PACK,
	PAYMENT,
	ORDER,
	USB,
	MAIN,
	DEVICE,
	HEROKU,
	ERROR,
	FILE,
	LUNS;
}
