package md.taxi.chisinau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part for the tests: starts the app as the launcher does and drives its lists
 * and dialogs.
 */
class App {

	static StartActivity start;
	static Process server;

	/** Starts stubs/server/StubServer.java in a process of its own and waits until it listens. */
	static void startServer() throws IOException {
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "stubs/server/StubServer.java", "target/stub.jks")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IOException("stub server did not start: " + line);
		}
		new Thread(() -> out.lines().forEach(System.out::println)).start();
	}

	static void stopServer() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	/** Starts StartActivity, then the activity of its current tab, and returns that one. */
	static Activity start() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		return currentTab();
	}

	/** Tab hosts here never start their activities, so this builds the current tab's one. */
	static Activity currentTab() {
		Intent intent = shadowOf(shadowOf(StartActivity.tabHost).getCurrentTabSpec()).getContentAsIntent();
		return open(intent);
	}

	/** Builds the activity that an intent names, as the system would on startActivity. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the activity that the given one started last. */
	static <T extends Activity> T openStarted(Activity from) {
		return open(shadowOf(from).getNextStartedActivity());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	static void click(View view) {
		view.performClick();
		idle();
	}

	/** The list of the dialog shown last (row dialog, menu key dialog). */
	static ListView dialogList() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (ListView) dialog.findViewById(R.id.list_dialog);
	}
}
