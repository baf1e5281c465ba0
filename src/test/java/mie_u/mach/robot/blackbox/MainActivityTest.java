/*
 * Robolectric tests that drive MainActivity and its SimpleView the way a user would. They send
 * touches to the centres of on-screen elements, use the menu and buttons, and read the view's
 * private state through reflection to check the lights, the trial counter, dialogs, sounds and
 * saved state. Each test gets a fresh, laid-out activity from start() and has it torn down by
 * stop(). Any test that builds a new activity must call bind() again, since activity and view
 * point at one instance. The field helpers read SimpleView's arrays on every call, so they always
 * see the current view.
 */
package mie_u.mach.robot.blackbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Some tests replace this controller, and they destroy the old one first; stop() only tears
	 * down whichever controller is current when the test ends.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private SimpleView view;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// view has a nonzero size before any touch is sent.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		bind();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/**
	 * Both references come from the controller's current activity, so they must be refreshed after
	 * recreate() or after building a new controller.
	 */
	private void bind() {
		activity = controller.get();
		view = activity.findViewById(R.id.simpleView);
	}

	/*---------------------------------------------------------------------------*/

	private <T> T field(String name) {
		// The result type is inferred at the call site; a wrong type shows up only as a
		// ClassCastException where the value is used.
		return ReflectionHelpers.getField(view, name);
	}

	private void touch(Rect r, int action) {
		// MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; aiming at the
		// rectangle's centre keeps the point inside the element's hit region.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
	}

	/**
	 * Both halves are needed because a switch reacts separately to push and release (see
	 * pushSwitchStates).
	 */
	private void tap(Rect r) {
		touch(r, MotionEvent.ACTION_DOWN);
		touch(r, MotionEvent.ACTION_UP);
	}

	private Rect swPush(int i) {
		return this.<PushSw[]>field("swPush")[i].rectRgn;
	}

	private Rect swLight(int i) {
		return this.<PushSw[]>field("swLight")[i].rectRgn;
	}

	private Rect linker(int i) {
		return this.<Linker[]>field("linker")[i].rectRgn;
	}

	/**
	 * One digit per light in array order, so "10100" means lights 0 and 2 are lit.
	 */
	private String lights() {
		StringBuilder s = new StringBuilder();
		for (Light light : this.<Light[]>field("light")) s.append(light.isLightOn() ? 1 : 0);
		return s.toString();
	}

	private String trial() {
		return ((TextView) activity.findViewById(R.id.textTrial)).getText().toString();
	}

	/** Taps every connector until it shows the puzzle's answer. */
	private void solve() {
		// This is the answer, not what is shown; the tap count below assumes every connector still
		// shows its start state.
		int[] conLogic = field("conLogic");
		Connector[] connect = field("connect");
		for (int n = 0; n < conLogic.length; n++) {
			// The test below shows that each tap advances a connector from NON to NEG to POS and
			// back to NON. The count is taken modulo CNT_MAX_STATE, so an answer whose successor
			// wraps to zero gets no tap.
			for (int k = (conLogic[n] + 1) % Connector.CNT_MAX_STATE; k > 0; k--) tap(connect[n].rectRgn);
		}
	}

	private void check() {
		activity.findViewById(R.id.btnCheck).performClick();
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private boolean played(int sound) {
		// soundPool is static, so the shadow's record of played resources is read from the class,
		// not from the instance.
		SoundPool soundPool = ReflectionHelpers.getStaticField(MainActivity.class, "soundPool");
		return shadowOf(soundPool).wasResourcePlayed(sound);
	}

	/** Picks a game in the Settings dialog and presses OK or Cancel. */
	private void choose(int game, int button) {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		// The game constant is used as the list position in the Settings dialog.
		shadowOf(dialog()).clickOnItem(game);
		dialog().getButton(button).performClick();
		// Idling the main looper runs the work posted by the button before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int game) {
		choose(game, AlertDialog.BUTTON_POSITIVE);
	}

	private String title(String game) {
		return activity.getString(R.string.app_name) + " - " + game;
	}

	/*---------------------------------------------------------------------------*/

	@Test
	public void startsOnLogic() {
		assertEquals(title("Logic"), activity.getTitle().toString());
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		assertEquals("0", trial());
		assertTrue(activity.findViewById(R.id.btnCheck).isEnabled());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textComplete).getVisibility());
	}

	@Test
	public void logicLightsFollowTheirSwitchesThroughTheCircuit() {
		int[] conLogic = field("conLogic");
		// Clearing the whole answer leaves only connectors 0, 1, 5 and 6. Index light*5 + switch
		// links each light to each push switch.
		Arrays.fill(conLogic, Connector.CNT_NON);
		// Light 0: OR of switch 0 on and switch 1 off; light 1: AND of the same; light 2: AND of nothing.
		conLogic[0] = conLogic[5] = Connector.CNT_POS;
		conLogic[1] = conLogic[6] = Connector.CNT_NEG;
		PushSw[] swLight = field("swLight");
		// Lights 1 and 2 are seeded in AND mode. Light 2 has no connectors, so it starts lit.
		int[] and = { 0, 1, 1, 0, 0 };
		for (int i = 0; i < and.length; i++) swLight[i].state = and[i];

		// Trace: with switch 1 on, light 0 sees neither term true and light 1 fails, giving 00100.
		// Turning switch 0 on lights light 0. Turning switch 1 off satisfies both terms of light
		// 1.
		tap(swPush(1));
		assertEquals("00100", lights());
		tap(swPush(0));
		assertEquals("10100", lights());
		tap(swPush(1));
		assertEquals("11100", lights());
		assertTrue(this.<PushSw[]>field("swPush")[0].isButtonOn());
		// Each of the three switch taps counts as a trial.
		assertEquals("3", trial());

		Connector connector = this.<Connector[]>field("connect")[0];
		int[] states = { Connector.CNT_NEG, Connector.CNT_POS, Connector.CNT_NON };
		for (int state : states) {
			tap(connector.rectRgn);
			assertEquals(state, connector.state);
		}
	}

	@Test
	public void lfsrLoadsAndShifts() {
		play(MainActivity.GAME_LFSR);
		int[] conLogic = field("conLogic");
		// Taps of the top row: light 0 on, light 1 off.
		conLogic[4] = Connector.CNT_POS;
		conLogic[9] = Connector.CNT_NEG;
		conLogic[14] = conLogic[19] = conLogic[24] = Connector.CNT_NON;

		// These taps only choose the pattern to load; no light changes until Load is pressed.
		tap(swLight(0));
		tap(swLight(2));
		assertTrue(this.<PushSw[]>field("swLight")[2].isButtonOn());
		assertEquals("00000", lights());
		tap(swPush(1));
		assertEquals("10100", lights());
		// Each shift moves every light one place toward index 0 and puts the feedback bit in the
		// last light. 10100 becomes 0100x, where x = light0 on OR light1 off = 1, giving 01001.
		// The next shift gives x = 0, so 10010.
		tap(swPush(2));
		assertEquals("01001", lights());
		tap(swPush(2));
		assertEquals("10010", lights());
		this.<PushSw[]>field("swPush")[SimpleView.NUM_SW - 1].state = PushSw.BTN_ON;	// AND
		tap(swPush(2));
		// With AND, the last bit of 0010x is light0 on (1) AND light1 off (true), so 1.
		assertEquals("00101", lights());
	}

	@Test
	public void lotRungsLeadEachSwitchToALight() {
		play(MainActivity.GAME_LOT);
		Linker[] linker = field("linker");
		tap(linker(0));		// row 0, between lines 0 and 1
		tap(linker(6));		// row 1, between lines 1 and 2
		assertEquals("2", trial());
		tap(linker(5));		// row 0 beside the first rung: refused
		assertFalse(linker[5].state);
		assertEquals("2", trial());

		String[] ends = { "00100", "10000", "01000", "00010", "00001" };
		for (int i = 0; i < ends.length; i++) {
			touch(swLight(i), MotionEvent.ACTION_DOWN);
			assertEquals(ends[i], lights());
			touch(swLight(i), MotionEvent.ACTION_UP);
			assertEquals("00000", lights());
		}

		tap(linker(6));
		assertFalse(linker[6].state);
		// The count falls back to 1, so in Lot the trial counter follows the rungs on the board,
		// not the taps.
		assertEquals("1", trial());
	}

	@Test
	public void checkTellsAMissThenCompletes() {
		// A fresh puzzle is unsolved, so the first check is a miss and plays the buzzer.
		check();
		assertEquals(activity.getString(R.string.miss), shadowOf(dialog()).getMessage().toString());
		assertTrue(played(R.raw.buzzer2));

		// Connector taps are not counted, which is why the trial count below is still 0 after
		// solving.
		solve();
		check();
		assertEquals(activity.getString(R.string.congrat), shadowOf(dialog()).getMessage().toString());
		assertTrue(played(R.raw.pinpon));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textComplete).getVisibility());
		assertFalse(activity.findViewById(R.id.btnCheck).isEnabled());
		// After completion the switch ignores the tap: the count stays 0 and the switch stays off.
		tap(swPush(0));
		assertEquals("0", trial());
		assertFalse(this.<PushSw[]>field("swPush")[0].isButtonOn());
	}

	@Test
	public void checkInLotWantsTheFewestRungs() {
		play(MainActivity.GAME_LOT);
		check();
		assertEquals(activity.getString(R.string.miss), shadowOf(dialog()).getMessage().toString());

		Light[] light = field("light");
		// Swapping the ids of lights 0 and 1 makes one inversion, so the fewest rungs is one.
		int[] ids = { 1, 0, 2, 3, 4 };
		for (int i = 0; i < ids.length; i++) light[i].id = ids[i];
		tap(linker(0));
		tap(linker(1));
		tap(linker(2));
		// Three rungs draw the toomany message. Tapping linkers 1 and 2 again removes them and
		// leaves the single rung that draws congrat.
		check();
		assertEquals(activity.getString(R.string.toomany), shadowOf(dialog()).getMessage().toString());
		tap(linker(1));
		tap(linker(2));
		check();
		assertEquals(activity.getString(R.string.congrat), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void newStartsAnotherPuzzle() {
		int[] before = this.<int[]>field("conLogic").clone();
		solve();
		check();
		shadowOf(activity).clickMenuItem(R.id.action_new);
		// The old answer is compared with a fresh field read, since the new puzzle is stored in
		// the view.
		assertFalse(Arrays.equals(before, field("conLogic")));
		assertEquals("0", trial());
		assertTrue(activity.findViewById(R.id.btnCheck).isEnabled());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textComplete).getVisibility());
	}

	@Test
	public void resumeReplaysThePuzzleFromItsStart() {
		int[] before = this.<int[]>field("conLogic").clone();
		tap(swPush(0));
		Connector connector = this.<Connector[]>field("connect")[0];
		tap(connector.rectRgn);
		// Resume keeps the answer but clears the switches, the connectors and the trial count.
		shadowOf(activity).clickMenuItem(R.id.action_resume);
		assertArrayEquals(before, field("conLogic"));
		assertFalse(this.<PushSw[]>field("swPush")[0].isButtonOn());
		assertEquals(Connector.CNT_NON, connector.state);
		assertEquals("0", trial());
	}

	@Test
	public void hintShowsTheAnswer() {
		int[] conLogic = field("conLogic");
		// This gives answers 0, 1, 2, 0, 1, … by index, so each hint cell can be traced.
		for (int n = 0; n < conLogic.length; n++) conLogic[n] = n % 3;
		shadowOf(activity).clickMenuItem(R.id.action_hint);
		// Row r from the top, light l shows conLogic[l*5 + 4 - r]. For the top row and light 1
		// that is index 9, and 9 % 3 = 0. Every value is followed by a space, and rows are joined
		// by a newline.
		assertEquals("Hint - Logic", shadowOf(dialog()).getTitle().toString());
		// Rows from the top, lights from the left.
		assertEquals("1 0 2 1 0 \n0 2 1 0 2 \n2 1 0 2 1 \n1 0 2 1 0 \n0 2 1 0 2 ",
				shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void settingsChangesTheGameOnOkOnly() {
		play(MainActivity.GAME_LFSR);
		assertEquals(title("LFSR"), activity.getTitle().toString());
		assertEquals("Load", this.<PushSw[]>field("swPush")[1].label);
		// Cancel leaves both gameType and the title on LFSR.
		choose(MainActivity.GAME_LOT, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MainActivity.GAME_LFSR, activity.gameType);
		assertEquals(title("LFSR"), activity.getTitle().toString());
	}

	@Test
	public void aboutExplainsTheGame() {
		shadowOf(activity).clickMenuItem(R.id.action_about);
		assertEquals("About - Logic", shadowOf(dialog()).getTitle().toString());
		assertEquals(activity.getResources().getStringArray(R.array.about)[0],
				shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void chosenGameIsKeptForTheNextStart() {
		play(MainActivity.GAME_LOT);
		// The new activity gets no saved state, so the Lot choice must be kept by other means
		// across a full restart.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		bind();
		assertEquals(title("Lot"), activity.getTitle().toString());
		assertEquals(MainActivity.GAME_LOT, activity.gameType);
	}

	@Test
	public void turningTheScreenKeepsTheGame() {
		play(MainActivity.GAME_LFSR);
		tap(swLight(0));
		tap(swPush(1));
		solve();
		check();
		// recreate() saves and restores instance state. After it, the loaded light pattern, the
		// one counted trial (Load) and the completed state are all back.
		controller.recreate();
		bind();
		assertEquals(title("LFSR"), activity.getTitle().toString());
		assertTrue(this.<PushSw[]>field("swLight")[0].isButtonOn());
		assertEquals("10000", lights());
		assertEquals("1", trial());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textComplete).getVisibility());
		assertFalse(activity.findViewById(R.id.btnCheck).isEnabled());
	}

	@Test
	public void gameComesBackFromAParcel() {
		play(MainActivity.GAME_LOT);
		Light[] light = field("light");
		int[] ids = { 1, 0, 2, 3, 4 };
		for (int i = 0; i < ids.length; i++) light[i].id = ids[i];
		tap(linker(0));
		check();
		Bundle saved = new Bundle();
		// Writing the bundle through a Parcel forces real marshalling of the saved game instead of
		// passing the same objects back.
		controller.saveInstanceState(saved);
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		// The read position must return to the start, or readBundle finds no data.
		parcel.setDataPosition(0);
		controller.pause().stop().destroy();

		controller = Robolectric.buildActivity(MainActivity.class)
				.setup(parcel.readBundle(MainActivity.class.getClassLoader()));
		bind();
		assertEquals(title("Lot"), activity.getTitle().toString());
		light = field("light");
		for (int i = 0; i < ids.length; i++) assertEquals(ids[i], light[i].id);
		assertTrue(this.<Linker[]>field("linker")[0].state);
		assertEquals("1", trial());
		assertFalse(activity.findViewById(R.id.btnCheck).isEnabled());
		// Drawing the restored view checks that its state is complete enough to render without
		// throwing.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/*---------------------------------------------------------------------------*/

	@Test
	public void pushSwitchStates() {
		PushSw toggle = new PushSw();
		toggle.isToggle = true;
		// A toggle switch shows BTN_PUSH while held and turns on only on click. A push followed by
		// a release leaves it on.
		toggle.pushedButton();
		assertEquals(PushSw.BTN_PUSH, toggle.state);
		toggle.clickedButton();
		assertEquals(PushSw.BTN_ON, toggle.state);
		toggle.pushedButton();
		toggle.releasedButton();
		assertEquals(PushSw.BTN_ON, toggle.state);

		PushSw momentary = new PushSw();
		// A momentary switch is on only while held. A click after a push does not latch it on.
		momentary.pushedButton();
		assertEquals(PushSw.BTN_ON | PushSw.BTN_PUSH, momentary.state);
		momentary.releasedButton();
		assertEquals(PushSw.BTN_OFF, momentary.state);
		momentary.pushedButton();
		momentary.clickedButton();
		assertEquals(PushSw.BTN_OFF, momentary.state);
	}

	@Test
	public void hiddenOrDisabledElementsTakeNoHit() {
		PushSw sw = new PushSw();
		Light light = new Light();
		Connector connector = new Connector();
		Linker linker = new Linker();
		// Each element is hit at (5,5) by default. Setting either isVisible or isEnabled to false
		// removes the hit.
		assertTrue(sw.isHit(5, 5) && light.isHit(5, 5) && connector.isHit(5, 5) && linker.isHit(5, 5));
		sw.isVisible = false;
		light.isEnabled = false;
		connector.isVisible = false;
		linker.isEnabled = false;
		assertFalse(sw.isHit(5, 5) || light.isHit(5, 5) || connector.isHit(5, 5) || linker.isHit(5, 5));
	}

	@Test
	public void fewestRungsAreTheInversionsOfEveryOrder() {
		play(MainActivity.GAME_LOT);
		Light[] light = field("light");
		// Codes run over all 3125 = 5^5 five-digit base-5 numbers. Only the 120 with distinct
		// digits are permutations, and the rest are skipped.
		for (int code = 0; code < 3125; code++) {
			int[] ids = new int[5];
			// Digits fill from the right. For example, code 694 = 1*625 + 2*25 + 3*5 + 4 gives ids
			// {1, 0, 2, 3, 4}, with one inversion.
			for (int i = 4, c = code; i >= 0; i--, c /= 5) ids[i] = c % 5;
			if (Arrays.stream(ids).distinct().count() < 5) continue;
			int inversions = 0;
			for (int i = 0; i < 5; i++) {
				light[i].id = ids[i];
				for (int j = i + 1; j < 5; j++) if (ids[i] > ids[j]) inversions++;
			}
			assertTrue(view.makeHintString().endsWith(": " + inversions));
		}
	}

	@Test
	public void answerIsEveryConnectorInLogicAndTheTopRowInLfsr() {
		Connector[] connect = field("connect");
		solve();
		assertTrue(view.isAllRight());
		tap(connect[0].rectRgn);
		assertFalse(view.isAllRight());

		play(MainActivity.GAME_LFSR);
		solve();
		assertTrue(view.isAllRight());
		// In LFSR only the top-row connectors count, and connector 4 is one of them, so changing
		// it breaks the answer.
		tap(connect[4].rectRgn);
		assertFalse(view.isAllRight());
	}
}
