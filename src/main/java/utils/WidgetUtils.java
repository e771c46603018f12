/*
 * Defines intent action strings that senders and receivers must match exactly;
 * NotificationIntentReceiver checks incoming actions against the two SERVIS values.
 */
package utils;

public class WidgetUtils {
	/**
	 * Pauses a running service, or starts the last saved station if none exists.
	 */
	public static final String SERVIS_DURAKLAT = "almira.radiooyunhavalari.com.intent.action.DURAKLAT";
	/**
	 * Stops the running service; otherwise ignored.
	 */
	public static final String SERVIS_KAPAT = "almira.radiooyunhavalari.com.intent.action.KAPAT";
	
	public static final String WIDGET_PAUSE_ACTION = "almira.radiooyunhavalari.com.intent.action.PAUSE";
	public static final String WIDGET_PLAY_ACTION = "almira.radiooyunhavalari.com.intent.action.PLAY";
	public static final String WIDGET_NEXT_ACTION = "almira.radiooyunhavalari.com .intent.action.NEXT";
	public static final String WIDGET_PREV_ACTION = "almira.radiooyunhavalari.com.intent.action.PREV";
}
