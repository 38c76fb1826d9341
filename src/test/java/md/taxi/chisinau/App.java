/*
 * Helpers that launch the app under Robolectric as a launcher would, drive its list rows and
 * dialogs, and run a separate server JVM whose console output the tests search. startServer must
 * come before post or serverStored and be paired with stopServer. start stores the StartActivity
 * that currentTab reads. Every click and every activity build ends by idling the main looper, so
 * posted work and dialogs are in place before the caller asserts.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part for the tests: starts the app as the launcher does and drives its lists
 * and dialogs.
 */
class App {

	static StartActivity start;
	/**
	 * The server JVM of the latest startServer; stopServer stops only this one.
	 */
	static Process server;
	/**
	 * Output lines after the server's first line, appended by a reader thread while tests scan
	 * them, hence the synchronized wrapper.
	 */
	static final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());

	/** Starts stubs/server/StubServer.java in a process of its own and waits until it listens. */
	static void startServer() throws IOException {
		String java = System.getProperty("java.home") + "/bin/java";
		// Runs the source file directly with the same Java that runs the tests, passing the
		// keystore path through. Stderr is merged so all output arrives on one stream.
		server = new ProcessBuilder(java, "stubs/server/StubServer.java", "target/stub.jks")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the first line; null means the process ended before printing anything.
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IOException("stub server did not start: " + line);
		}
		// Cleared so lines from an earlier server run cannot satisfy serverStored.
		serverLog.clear();
		// The rest of the output is drained on its own thread, which also keeps the process from
		// stalling on a full output pipe.
		new Thread(() -> out.lines().forEach(serverLog::add)).start();
	}

	static void stopServer() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	/** The line the stub server printed for a stored item holding all the fragments. */
	static String serverStored(String... fragments) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds in all, because the server logs
		// independently of the test thread.
		for (int wait = 0; wait < 100; wait++) {
			// Iterating a synchronizedList requires holding its lock, or the reader thread's add
			// could throw ConcurrentModificationException.
			synchronized (serverLog) {
				for (String line : serverLog) {
					if (Arrays.stream(fragments).allMatch(line::contains)) {
						return line;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the server stored nothing with " + Arrays.toString(fragments) + ": " + serverLog);
	}

	/** Posts a form to the stub server as the app's own calls do, and returns the reply. */
	static String post(String url, String... pairs) throws IOException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// Arguments alternate name and value; for example ("title", "14001") yields the single
		// field title=14001. An odd count throws on the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
	}

	/** Starts StartActivity, then the activity of its current tab, and returns that one. */
	static Activity start() {
		// AsyncTasks then run synchronously on the calling thread, so work started during setup
		// has finished when start returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		return currentTab();
	}

	/** Tab hosts here never start their activities, so this builds the current tab's one. */
	static Activity currentTab() {
		// Reads the intent the current tab was given and builds that activity from it.
		Intent intent = shadowOf(shadowOf(StartActivity.tabHost).getCurrentTabSpec()).getContentAsIntent();
		return open(intent);
	}

	/** Builds the activity that an intent names, as the system would on startActivity. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) {
		try {
			// The component's class name picks the type; the unchecked cast relies on the caller
			// expecting that activity.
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
		// getNextStartedActivity consumes the recorded intent, so successive calls open successive
		// started activities.
		return open(shadowOf(from).getNextStartedActivity());
	}

	/** Taps a row of the main list, then an entry of its dialog, and opens what that starts. */
	static <T extends Activity> T openFromRow(Activity main, int row, int entry) {
		click((ListView) main.findViewById(R.id.list), row);
		click(dialogList(), entry);
		return openStarted(main);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so it
		// works without a layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	static void click(ListView list, int position) {
		// The id comes from the adapter, so listeners that look items up by id or position both
		// see the right row.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	static void click(View view) {
		view.performClick();
		idle();
	}

	/** The list of the dialog shown last (row dialog, menu key dialog). */
	static ListView dialogList() {
		// Only the most recently shown dialog is returned, so call this right after the click that
		// opens the wanted one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (ListView) dialog.findViewById(R.id.list_dialog);
	}
}
