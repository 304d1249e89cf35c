/*
 * Sends one crash report as a URL-encoded UTF-8 form POST and tells the caller whether the server
 * answered with HTTP 200. The single static method builds a short-timeout client, adds a fixed
 * token field and the five caller-supplied fields, and shuts the client's connection manager down
 * whatever happens. Encoding, protocol and I/O failures are printed and end in false rather than
 * being thrown.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class BugReportUploader {

	/**
	 * Private constructor, so the class is used only through its static method.
	 */
	private BugReportUploader() {

	}

	public static boolean submitBugReport(String apkName, String versionCode,
			String mainPackage, String deviceMsg, String stackTrace) {

		boolean isSuccess = false;

		HttpParams httpParameters = new BasicHttpParams();
		// Connecting and each socket read wait at most 3000 ms, so a report that cannot reach the
		// server fails within seconds instead of hanging.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setParams(httpParameters);

		HttpPost httpPost = new HttpPost(BugReportConstants.BUG_REPORT_URL);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair(BugReportConstants.KEY_SECURITY_TOKEN,
				"YOUR_SECURITY_TOKEN"));
		nvps.add(new BasicNameValuePair(BugReportConstants.KEY_APK_NAME,
				apkName));
		nvps.add(new BasicNameValuePair(BugReportConstants.KEY_VERSION_CODE,
				versionCode));
		nvps.add(new BasicNameValuePair(BugReportConstants.KEY_MAIN_PACKAGE,
				mainPackage));
		nvps.add(new BasicNameValuePair(BugReportConstants.KEY_DEVICE_MSG,
				deviceMsg));
		nvps.add(new BasicNameValuePair(BugReportConstants.KEY_STACK_TRACE,
				stackTrace));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

			HttpResponse response = httpClient.execute(httpPost);
			if (response != null) {
				StatusLine statusLine = response.getStatusLine();
				if (statusLine != null) {
					int statusCode = statusLine.getStatusCode();
					// Only exactly 200 counts as success; any other status, including other 2xx
					// codes, leaves the result false.
					if (statusCode == HttpStatus.SC_OK) {
						isSuccess = true;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, releasing the sockets of the client that is built
			// fresh for each call.
			httpClient.getConnectionManager().shutdown();
		}
		return isSuccess;
	}

}
