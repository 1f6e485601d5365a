package valrador.kanjiquiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the files listed in a config file into a data folder. The config holds one file name
 * per line, each fetched relative to the config URL; blank lines and lines starting with '#' are
 * skipped. After the last file the config version is written to a marker file in the data folder,
 * which is how a later start knows the data is already there.
 */
public class DownloaderActivity extends Activity {

	private static final String TAG = "DownloaderActivity";

	private static final String EXTRA_CUSTOM_TEXT = "DownloaderActivity_custom_text";
	private static final String EXTRA_CONFIG_URL = "DownloaderActivity_config_url";
	private static final String EXTRA_CONFIG_VERSION = "DownloaderActivity_config_version";
	private static final String EXTRA_DATA_PATH = "DownloaderActivity_data_path";
	private static final String EXTRA_USER_AGENT = "DownloaderActivity_user_agent";

	/** Marker in the data folder holding the version of the last complete download. */
	private static final String VERSION_FILE = ".downloaded_version";

	private static final int MSG_PROGRESS = 0;
	private static final int MSG_DONE = 1;
	private static final int MSG_FAILED = 2;

	private String _customText;
	private String _configUrl;
	private String _configVersion;
	private String _dataPath;
	private String _userAgent;
	private TextView _text;
	private ProgressBar _progress;
	private Handler _handler;
	/** Set when the activity goes away; the worker thread stops at its next chunk. */
	private volatile boolean _cancelled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		_customText = intent.getStringExtra(EXTRA_CUSTOM_TEXT);
		_configUrl = intent.getStringExtra(EXTRA_CONFIG_URL);
		_configVersion = intent.getStringExtra(EXTRA_CONFIG_VERSION);
		_dataPath = intent.getStringExtra(EXTRA_DATA_PATH);
		_userAgent = intent.getStringExtra(EXTRA_USER_AGENT);

		if (isDownloaded(_dataPath, _configVersion)) {
			setResult(RESULT_OK);
			finish();
			return;
		}

		setContentView(R.layout.downloader);
		_text = (TextView) findViewById(R.id.customText);
		_text.setText(_customText);
		_progress = (ProgressBar) findViewById(R.id.progress);

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Progress carries the file number in arg1, the file count in arg2 and the line to show in obj.
		_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (_cancelled || isFinishing()) {
					return;
				}
				if (msg.what == MSG_PROGRESS) {
					_progress.setMax(msg.arg2);
					_progress.setProgress(msg.arg1);
					_text.setText(_customText + "\n" + msg.obj);
				} else if (msg.what == MSG_DONE) {
					setResult(RESULT_OK);
					finish();
				} else {
					showStopped();
				}
			}
		};
		startDownload();
	}

	@Override
	public void onDestroy() {
		_cancelled = true;
		super.onDestroy();
	}

	private void startDownload() {
		_progress.setProgress(0);
		_text.setText(_customText);
		new Thread(new Runnable() {
			public void run() {
				try {
					download();
					_handler.sendEmptyMessage(MSG_DONE);
				} catch (IOException e) {
					Log.e(TAG, "Download failed: " + e.toString());
					_handler.sendEmptyMessage(MSG_FAILED);
				}
			}
		}).start();
	}

	private void showStopped() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.download_activity_title);
		adb.setMessage(R.string.download_activity_download_stopped);
		adb.setPositiveButton(R.string.download_activity_retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startDownload();
			}
		});
		adb.setNegativeButton(R.string.download_activity_quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Quit and Back both land here.
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		adb.show();
	}

	/** Runs on the worker thread. The marker is removed first and written only after the last file. */
	private void download() throws IOException {
		File dir = new File(_dataPath);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File marker = new File(dir, VERSION_FILE);
		marker.delete();

		URL configUrl = new URL(_configUrl);
		List<String> names = readConfig(configUrl);
		byte[] buffer = new byte[8192];
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			String line = getString(R.string.download_activity_progress, name, i + 1, names.size());
			_handler.obtainMessage(MSG_PROGRESS, i, names.size(), line).sendToTarget();

			File part = new File(dir, name + ".part");
			HttpURLConnection conn = open(new URL(configUrl, name));
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (_cancelled) {
						throw new InterruptedIOException("cancelled");
					}
					out.write(buffer, 0, n);
				}
			} finally {
				conn.disconnect();
			}
			File target = new File(dir, name);
			target.delete();
			if (!part.renameTo(target)) {
				throw new IOException("cannot rename " + part);
			}
		}

		try (Writer w = new FileWriter(marker)) {
			w.write(_configVersion + "\n");
		}
	}

	private List<String> readConfig(URL configUrl) throws IOException {
		List<String> names = new ArrayList<String>();
		HttpURLConnection conn = open(configUrl);
		try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Names are plain file names; a path could write outside the data folder.
				if (line.indexOf('/') >= 0) {
					throw new IOException("not a file name in config: " + line);
				}
				names.add(line);
			}
		} finally {
			conn.disconnect();
		}
		if (names.isEmpty()) {
			throw new IOException("config lists no files");
		}
		return names;
	}

	private HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (_userAgent != null) {
			conn.setRequestProperty("User-Agent", _userAgent);
		}
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + status + " for " + url);
		}
		return conn;
	}

	/** True when the marker in dataPath holds configVersion. */
	static boolean isDownloaded(String dataPath, String configVersion) {
		try (BufferedReader r = new BufferedReader(new FileReader(new File(dataPath, VERSION_FILE)))) {
			String line = r.readLine();
			return line != null && line.trim().equals(configVersion);
		} catch (IOException e) {
			return false;
		}
	}

	/** Deletes the files in dataPath, then dataPath itself. */
	static void deleteData(String dataPath) {
		File dir = new File(dataPath);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.delete()) {
					Log.w(TAG, "cannot delete " + f);
				}
			}
		}
		dir.delete();
	}

	/**
	 * Returns true when dataPath already holds configVersion's files. Otherwise starts the
	 * downloader from activity and returns false; the download's result is not reported back.
	 */
	static boolean ensureDownloaded(Activity activity, String customText, String configUrl,
			String configVersion, String dataPath, String userAgent) {
		if (isDownloaded(dataPath, configVersion)) {
			return true;
		}
		Intent i = new Intent(activity, DownloaderActivity.class);
		i.putExtra(EXTRA_CUSTOM_TEXT, customText);
		i.putExtra(EXTRA_CONFIG_URL, configUrl);
		i.putExtra(EXTRA_CONFIG_VERSION, configVersion);
		i.putExtra(EXTRA_DATA_PATH, dataPath);
		i.putExtra(EXTRA_USER_AGENT, userAgent);
		activity.startActivity(i);
		return false;
	}
}
