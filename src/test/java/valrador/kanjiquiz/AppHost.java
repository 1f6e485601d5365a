package valrador.kanjiquiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import valrador.kanjiquiz.server.DownloadServer;

/**
 * Plays the host's part that Robolectric leaves open, for the launcher and the tests: runs the
 * download stand-in, hands the downloader's result to KanjiQuiz, registers the downloaded media,
 * and idles the main looper while the app's worker threads run.
 */
public class AppHost {
	static final String DATA_PATH = "/sdcard/data/valrador.kanjiquiz";
	static final int PROXY_PORT = Integer.parseInt(System.getProperty("http.proxyPort", "18080"));
	private static DownloadServer server;

	/** Serves stubs/server on the proxy port the JVM's http.proxyPort points at. */
	static void startServer(File folder) throws IOException {
		stopServer();
		server = DownloadServer.start(PROXY_PORT, folder);
	}

	static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Idles the main looper until the condition holds, while worker threads go on. */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts KanjiQuiz from its launcher intent. */
	static KanjiQuiz launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(RuntimeEnvironment.getApplication(), KanjiQuiz.class);
		return Robolectric.buildActivity(KanjiQuiz.class, launch).setup().get();
	}

	/** Starts the activity an intent names, as the host would. */
	static Activity startActivity(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Hands the result of a finished activity back to the one that asked for it. */
	static void handBack(Activity caller, Intent request, Activity done) {
		ShadowActivity sd = Shadow.extract(done);
		registerMedia();
		shadowOf(caller).receiveResult(request, sd.getResultCode(), sd.getResultIntent());
	}

	/**
	 * Starts KanjiQuiz, runs the downloader it asks for and hands its result back. Returns
	 * KanjiQuiz, on the music screen when the download succeeded and the table fill has ended.
	 */
	static KanjiQuiz start() throws Exception {
		KanjiQuiz kq = launch();
		Intent request = shadowOf(kq).getNextStartedActivityForResult().intent;
		Activity downloader = startActivity(request);
		waitUntil(downloader::isFinishing);
		handBack(kq, request, downloader);
		waitUntil(() -> kq.isFinishing() || kq.findViewById(R.id.MusicOn) != null);
		return kq;
	}

	/**
	 * Gives the shadow MediaPlayer media info for the downloaded files that are there when a player
	 * is created; for any other file MediaPlayer.create returns null, as on a device.
	 */
	static void registerMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			for (String f : new String[] {"main.ogg", "in_game.ogg", "stats.ogg", "ok_answer.mp3", "ko_answer.mp3"}) {
				if (DataSource.toDataSource(DATA_PATH + "/" + f).equals(source) && new File(DATA_PATH, f).exists()) {
					return new ShadowMediaPlayer.MediaInfo(600000, 0);
				}
			}
			return null;
		});
	}

	/** Starts the app and presses Music On: KanjiQuiz on the main menu. */
	static KanjiQuiz startToMainMenu() throws Exception {
		KanjiQuiz kq = start();
		click(kq, R.id.MusicOn);
		return kq;
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + a.getResources().getResourceEntryName(id) + " on screen");
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Main menu → Quiz → Katakana → Check All → Start: KanjiQuiz on the first question. */
	static KanjiQuiz katakanaQuiz(KanjiQuiz kq) {
		click(kq, R.id.QuizButton);
		click(kq, R.id.KatakanaButton);
		click(kq, R.id.buttonSelectAll);
		click(kq, R.id.buttonQuizKatakana);
		waitUntil(() -> kq.findViewById(R.id.RadioGroup01) != null);
		return kq;
	}

	/** The shown option whose click listener is the given one. */
	static RadioButton option(KanjiQuiz kq, View.OnClickListener listener) {
		RadioGroup rg = (RadioGroup) kq.findViewById(R.id.RadioGroup01);
		for (int i = 0; i < rg.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rg.getChildAt(i);
			if (rb.getVisibility() == View.VISIBLE && shadowOf(rb).getOnClickListener() == listener) {
				return rb;
			}
		}
		return null;
	}

	static int visibleOptions(KanjiQuiz kq) {
		RadioGroup rg = (RadioGroup) kq.findViewById(R.id.RadioGroup01);
		int n = 0;
		for (int i = 0; i < rg.getChildCount(); i++) {
			n += rg.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return n;
	}

	/** Answers the shown question and lets the next one come; returns the question's text. */
	static String answer(KanjiQuiz kq, boolean right) {
		String question = text(kq, R.id.TextViewKanji);
		option(kq, right ? kq._okRadioOnClickListener : kq._koRadioOnClickListener).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return question;
	}
}
