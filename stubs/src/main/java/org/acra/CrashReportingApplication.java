// Stand-in for the old ACRA crash-reporting library (its CrashReportingApplication class is not
// available from a public repository): an Application whose onCreate installs an uncaught-exception
// handler that POSTs a small form-urlencoded report to getFormUri(), then hands the exception on
// to the handler that was installed before.
// Fields sent: formKey (getFormId(), "" if null), packageName, appVersionName, appVersionCode,
// androidVersion, phoneModel, stackTrace.
package org.acra;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public abstract class CrashReportingApplication extends Application {

	public abstract String getFormId();

	public abstract Uri getFormUri();

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof ReportSender) {
			// A newer Application instance in the same process replaces the older one's handler.
			previous = ((ReportSender) previous).previous;
		}
		Thread.setDefaultUncaughtExceptionHandler(new ReportSender(this, previous));
	}

	static class ReportSender implements Thread.UncaughtExceptionHandler {
		final CrashReportingApplication app;
		final Thread.UncaughtExceptionHandler previous;

		ReportSender(CrashReportingApplication app, Thread.UncaughtExceptionHandler previous) {
			this.app = app;
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable error) {
			try {
				final String body = buildReport(error);
				final Uri uri = app.getFormUri();
				if (uri != null) {
					// Sent from its own thread, so a crash on the main thread can still send it.
					Thread sender = new Thread() {
						@Override
						public void run() {
							try {
								post(uri.toString(), body);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					sender.start();
					sender.join(10000);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (previous != null)
				previous.uncaughtException(thread, error);
		}

		String buildReport(Throwable error) throws Exception {
			StringWriter trace = new StringWriter();
			error.printStackTrace(new PrintWriter(trace));
			String versionName = "";
			int versionCode = 0;
			try {
				PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
				versionName = info.versionName;
				versionCode = info.versionCode;
			} catch (Exception e) {
				// the report is sent without the version
			}
			String formId = app.getFormId();
			StringBuilder sb = new StringBuilder();
			append(sb, "formKey", formId == null ? "" : formId);
			append(sb, "packageName", app.getPackageName());
			append(sb, "appVersionName", versionName);
			append(sb, "appVersionCode", String.valueOf(versionCode));
			append(sb, "androidVersion", Build.VERSION.RELEASE);
			append(sb, "phoneModel", Build.MODEL);
			append(sb, "stackTrace", trace.toString());
			return sb.toString();
		}

		static void append(StringBuilder sb, String name, String value) throws Exception {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		}

		static void post(String url, String body) throws Exception {
			byte[] bytes = body.getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
				conn.getResponseCode();
			} finally {
				conn.disconnect();
			}
		}
	}
}
