/*
 * Checks that parameters added to AdjustIoUnity3DHelper ride along on each tracked event and
 * revenue call until cleared, reading what reached AdjustIo from the log under that tag.
 */
package com.ralvano.adjustio.unity3d;

import static org.junit.Assert.assertEquals;

import com.ixberen.horseworld.ranch.gp.StartExample;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustIoUnity3DHelperTest {

	@Test
	public void parametersRideOnEveryEventUntilCleared() {
		// Parameters persist between calls, so they are cleared first to start empty.
		AdjustIoUnity3DHelper.clearParameters();
		AdjustIoUnity3DHelper.addParameter("a", "1");
		AdjustIoUnity3DHelper.addParameter("b", "2");
		AdjustIoUnity3DHelper.trackEventWithParameters("e1");
		// The 150 cents arrive as a double, logged as 150.0.
		AdjustIoUnity3DHelper.trackRevenueForEventWithParameters(150, "e2");
		AdjustIoUnity3DHelper.clearParameters();
		AdjustIoUnity3DHelper.trackEventWithParameters("e3");

		assertEquals(List.of("event e1 parameters {a=1, b=2}", "revenue 150.0 cents for event e2 parameters {a=1, b=2}",
				"event e3 parameters {}"), StartExample.logged("AdjustIo"));
	}
}
