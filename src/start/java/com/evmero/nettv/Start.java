package com.evmero.nettv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evmero.nettv.tools.StartToolActivity;
import com.evmero.nettv.tools.WifiListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nettvbox.NetTVBox;

/**
 * The start: runs a launcher in its host, Robolectric, against the box stand-in, and prints each
 * screen that shows with the texts on it.
 *   mvn -q test -Dtest=Start -Dlauncher=tv|tool [-Dbox=data file]
 * On the TV app's first run it does what the user does there: takes the guide to the scan page,
 * starts the scan, and goes back to the picture, where the bar shows the channel and programme.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** A Wi-Fi address on the box's /24. */
	private static final String WIFI_ADDRESS = "127.0.0.23";

	@Test
	public void run() throws Exception {
		// Any launcher value other than "tool", or none, runs the TV app.
		boolean tool = "tool".equals(System.getProperty("launcher", "tv"));
		NetTVBox box = Host.startBox(System.getProperty("box", Host.SAMPLE_BOX));
		try {
			Host.setUpDevice(WIFI_ADDRESS);
			Class<? extends Activity> launcher = tool ? StartToolActivity.class : StartpageActivity.class;
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(launcher).setup();
			// Ends when no activity starts within 10 s, which makes follow return null, or when
			// one of the two end screens is reached.
			while (screen != null && !(screen.get() instanceof MainActivity)
					&& !(screen.get() instanceof WifiListActivity)) {
				print(screen.get());
				screen = Host.follow(screen, 10000);
			}
			if (screen != null && screen.get() instanceof MainActivity) {
				watch((MainActivity) screen.get());
			} else if (screen != null) {
				ListView list = (ListView) screen.get().findViewById(R.id.list_wifi);
				// Waits up to 5 s for the first networks, then 1 s more so later entries can
				// arrive before printing.
				Host.idleUntil(() -> list.getCount() > 0, 5000);
				Host.idleUntil(() -> false, 1000);
				print(screen.get());
			}
		} finally {
			box.stop();
		}
	}

	private static void watch(MainActivity main) {
		View guide = main.findViewById(R.id.layout_guide);
		TextView channel = (TextView) main.findViewById(R.id.text_channelname);
		// Waits up to 5 s for whichever first state shows first: the guide of a first run, a
		// channel name, or the no-device panel.
		Host.idleUntil(() -> guide.isShown() || channel.length() > 0
				|| main.findViewById(R.id.layout_no_device).isShown(), 5000);
		print(main);
		// Only the first-run guide is driven; the other states are just printed.
		if (guide.isShown()) {
			press(main, R.id.button_guide);
			press(main, R.id.button_scan);
			TextView state = (TextView) main.findViewById(R.id.text_scan_state);
			// The scan may take up to 60 s; the wait ends once the state text equals the finish
			// string.
			Host.idleUntil(() -> state.getText().toString().equals(main.getString(R.string.scan_state_finish)),
					60000);
			print(main);
			System.out.println("-- Back");
			// Back is delivered straight to onKeyDown, with a null event.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			// Half a second lets the return to the picture and its bar update run before printing.
			Host.idleUntil(() -> false, 500);
			print(main);
		}
	}

	private static void press(Activity activity, int id) {
		TextView button = (TextView) activity.findViewById(id);
		System.out.println("-- " + button.getText());
		button.performClick();
		// 200 ms lets the work a click sets off run before the next action.
		Host.idleUntil(() -> false, 200);
	}

	/** The activity's name, then each text shown on it. */
	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// A hidden view is skipped with all its children.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof ListView) {
			// Makes the list's row views so their texts can be walked like any other children.
			shadowOf((ListView) view).populateItems();
		}
		// A TextView with text, buttons included, is printed and not descended into. Empty
		// TextViews and other leaf views print nothing.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
