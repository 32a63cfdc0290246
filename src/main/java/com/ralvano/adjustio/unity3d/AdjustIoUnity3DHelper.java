/*
 * Lets Unity build one shared static parameter map key by key and send it with AdjustIo events.
 * The map is not cleared after tracking, so its parameters go with every later event until
 * clearParameters.
 */
package com.ralvano.adjustio.unity3d;

import com.ralvano.adjustio.AdjustIo;

import java.util.HashMap;

public class AdjustIoUnity3DHelper
{
	private static HashMap<String, String> parameters = new HashMap<String, String>();

	public static void clearParameters()
	{
		parameters.clear();
	}

	public static void addParameter(String key, String value)
	{
		// A repeated key replaces its earlier value.
		parameters.put(key, value);
	}

	public static void trackEventWithParameters(String eventToken)
	{
		AdjustIo.trackEvent(eventToken, parameters);
	}
	
	public static void trackRevenueForEventWithParameters(double cents, String eventToken)
	{
		AdjustIo.trackRevenue(cents, eventToken, parameters);
	}
}
