/*
 * Hosts the puzzle screen: a SimpleView that holds the board, a check button, and menus for a new
 * game, resume, hint, game selection and about. gameType picks one of three games and indexes the
 * gameName and about string arrays, so it must stay within their bounds. The selected game is kept
 * in two ways. onSaveInstanceState and onRestoreInstanceState carry it, with the view's state,
 * across recreation, while onPause writes it to preferences and onResume reads it back and starts
 * a new game when it differs. One SoundPool is shared statically; it is created in onCreate or
 * onResume and released in onPause.
 */
package mie_u.mach.robot.blackbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {
	private static final String TAG = "BlackBox";
	public static final int GAME_LOGIC = 0;
	public static final int GAME_LFSR = 1;
	public static final int GAME_LOT = 2;

	public int gameType = GAME_LOGIC;
	public String[] gameName;

	private SimpleView simpleView;
	private Button btnCheck;
	private TextView textComplete;
	private TextView textTrial;
	
	private static final int SOUND_ERROR = 0;
	private static final int SOUND_COMPLETE = 1;
	/**
	 * Static, so it is shared by every instance; it is null between onPause and the next
	 * initSound, and showMessage checks for that before playing.
	 */
	private static SoundPool soundPool = null;
	private static int soundBuzzer;
	private static int soundPinpon;

	/*-------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		gameName = getResources().getStringArray(R.array.gameName);

		simpleView = findViewById(R.id.simpleView);
		// A fresh game is built first so the view is valid; saved state, when present, then
		// overwrites it.
		simpleView.initGame();
		if (savedInstanceState != null) {
			simpleView.restoreInstanceState(savedInstanceState);
		}
		showTitle();
		
		btnCheck = findViewById(R.id.btnCheck);
		btnCheck.setOnClickListener(this);
		textComplete = findViewById(R.id.textComplete);
		textTrial = findViewById(R.id.textTrial);
		// Must follow the findViewById calls, since setCompleteState touches btnCheck and
		// textComplete.
		setCompleteState(simpleView.isComplete);
		
        initSound(getApplicationContext());
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		switch (id) {
		case R.id.action_new:
			// Each menu action that rebuilds or restores the board also refreshes the check button
			// and the completion text from isComplete.
			simpleView.initGame();
			setCompleteState(simpleView.isComplete);
			break;
		case R.id.action_resume:
			simpleView.resumeGame();
			setCompleteState(simpleView.isComplete);
			break;
		case R.id.action_hint:
			onHint();
			break;
		case R.id.action_settings:
			onGameSetting();
			break;
		case R.id.action_about:
			onAbout();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	
	/*-------------------------------------------------------------------*/
	@Override
	protected void onPause() {
		super.onPause();

		// commit writes synchronously, so the game type is stored before the activity goes on past
		// onPause.
		getPreferences(MODE_PRIVATE).edit()
			.putInt("gameType", gameType)
			.commit();
		
        soundPool.release();
        soundPool = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		initSound(getApplicationContext());
		
		// Defaults to the current gameType, so a missing preference never starts a new game.
		int preGameType = getPreferences(MODE_PRIVATE).getInt("gameType", gameType);
		if (gameType != preGameType) {
			gameType = preGameType;
			simpleView.initGame();
		}
		showTitle();
	}

	
	/*-------------------------------------------------------------------*/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("gameType", gameType);
		simpleView.saveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// getInt returns 0, which is GAME_LOGIC, if the key is absent.
		gameType = savedInstanceState.getInt("gameType");
		simpleView.restoreInstanceState(savedInstanceState);
		setCompleteState(simpleView.isComplete);
	}

	
	/*-------------------------------------------------------------------*/
	@Override
	public void onClick(View view) {
		// ゲームのクリア有無のチェック
		if (!simpleView.isComplete) {
			// 回答の正否を判定する
			if (!simpleView.isAllRight()) {
				// A wrong answer is reported first; for GAME_LOT a right answer that fails
				// isMinLine is reported next, with the same error sound.
				showMessage(R.string.miss, SOUND_ERROR);
			} else if (gameType == GAME_LOT && ! simpleView.isMinLine()) {
				showMessage(R.string.toomany, SOUND_ERROR);
			} else {
				// Only this branch marks the game complete, which disables the check button until
				// a new game or resume changes isComplete.
				showMessage(R.string.congrat, SOUND_COMPLETE);
				simpleView.isComplete = true;
				setCompleteState(simpleView.isComplete);
			}
		}
	}
	
	private void setCompleteState(boolean isComplete) {
		btnCheck.setEnabled(!isComplete);
		textComplete.setVisibility(isComplete ? TextView.VISIBLE : TextView.INVISIBLE);
	}

	/*-------------------------------------------------------------------*/
	private void showMessage(int msgID, int soundNo) {
	    // With no pool, after onPause, the dialog still shows but no sound plays.
	    if (soundPool != null) {
			switch (soundNo) {
			case SOUND_COMPLETE:
		        soundPool.play(soundPinpon, 1.0f, 1.0f, 0, 0, 1.0f);
		        break;
			case SOUND_ERROR:
		        soundPool.play(soundBuzzer, 1.0f, 1.0f, 0, 0, 1.0f);
		        break;
			}
	    }
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getTitle())
				.setMessage(msgID)
				.show();
	}
	
	private void showTitle() {
		setTitle(
				new StringBuilder(getResources().getString(R.string.app_name))
				.append(" - ")
				.append(gameName[gameType]).toString());
	}
	
	private void onGameSetting() {
		// A one-element array lets the anonymous listeners change the choice, because captured
		// locals must be effectively final.
		final int[] selected = { gameType };
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(R.string.select_game)
				.setSingleChoiceItems(gameName, selected[0],
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only records the choice; the game changes when OK is pressed, so
								// Cancel leaves gameType and the board untouched.
								selected[0] = which;
								// ダイアログを閉じない
							}
						})
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								gameType = selected[0];
								simpleView.initGame();
								setCompleteState(simpleView.isComplete);
								showTitle();
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 何もしないでダイアログを閉じる
							}
						}).show();
	}

	/*-------------------------------------------------------------------*/
	private void onHint() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(
				new StringBuilder(getResources().getString(R.string.action_hint))
				.append(" - ")
				.append(gameName[gameType]).toString())
				.setMessage(simpleView.makeHintString())
				.show();
	}
	
	/*-------------------------------------------------------------------*/
	private void onAbout() {
		final String[] about = getResources().getStringArray(R.array.about);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(
				new StringBuilder(getResources().getString(R.string.action_about))
				.append(" - ")
				.append(gameName[gameType]).toString())
		.setMessage(about[gameType])
		.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
		}).show();
	}
	
	/*-------------------------------------------------------------------*/
	private static void initSound(Context context) {
        if (soundPool == null) {
        	// At most one stream plays at a time; load returns the sound IDs that showMessage
        	// later passes to play.
        	soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            soundBuzzer = soundPool.load(context, R.raw.buzzer2, 0);
            soundPinpon = soundPool.load(context, R.raw.pinpon, 0);
        }
	}

}
