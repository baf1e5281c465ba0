package mie_u.mach.robot.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private SimpleView view;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.simpleView);
	}

	@Test
	public void startsOnLogic() {
		assertEquals(activity.getString(R.string.app_name) + " - Logic", activity.getTitle().toString());
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		assertTrue(activity.findViewById(R.id.btnCheck).isEnabled());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textComplete).getVisibility());
	}
}
