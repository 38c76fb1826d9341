/*
 * Runs the app once in Robolectric with the server process running, then prints the main list's
 * title and size and each row's title, number and rating to standard output. The finally block
 * stops the server even when starting the app or reading the list fails.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start example (README): runs the app in Robolectric, its host, beside the stub server, and
 * prints what the main list shows.
 */
@RunWith(AppTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		App.startServer();
		try {
			Activity main = App.start();
			ListView list = main.findViewById(R.id.list);
			System.out.println(main.getTitle() + ": " + list.getCount() + " taxis");
			for (int i = 0; i < list.getCount(); i++) {
				View row = App.row(list, i);
				System.out.println(TabsTest.text(row, R.id.tvTitle) + " | " + TabsTest.text(row, R.id.tvNumber)
						+ " | " + TabsTest.text(row, R.id.tvRate));
			}
		} finally {
			App.stopServer();
		}
	}
}
