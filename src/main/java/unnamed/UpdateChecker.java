/*
 * Drives an update of three online lists. A worker thread fetches a config from the update URL and
 * compares its version with the last saved one. The handler then shows a confirm dialog on the UI
 * thread, and a confirmed update downloads the lists into app storage under a cancellable progress
 * dialog. Worker threads never touch views directly; they post to the handler, which dismisses
 * dialogs and calls the listener. The saved "version" setting ties runs together: it is read when
 * checking and written by the download thread after all three lists succeed.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.xming.xmfly.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateChecker {
    private static final int MSG_START = 1;
    static final int MSG_DISMISS = 2;
    static final int MSG_SHOW_DIALOG = 3;

    Activity activity;
    /**
     * Created with the object, so it is bound to the looper of the constructing thread; construct
     * on the main thread so the dialogs it shows run there.
     */
    Handler handler = new UpdateHandler(this);
    ProgressDialog progressDialog;
    UpdateListener listener;
    private String label;
    private String updateUrl;
    private int status;
    /**
     * Volatile because the progress dialog's cancel listener sets it on the UI thread while
     * downloadFile polls it on the download thread.
     */
    private volatile boolean cancelled = false;
    private String pendingName;
    /**
     * Filled by hasNewVersion from the parsed config; the download thread later reads its
     * "version" entry to save it.
     */
    HashMap<String,String> configMap;

    /**
     * The context must be an Activity, because it is cast here and then used for dialogs,
     * resources, files and preferences.
     */
    public UpdateChecker(Context context, String updateUrl) {
        activity = (Activity) context;
        this.updateUrl =  updateUrl;
    }

    /**
     * Returns the version code of the installed package named below, or 0 if that package is not
     * found.
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo("com.zalletia.belnenex",
                    0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Writes one string to the default shared preferences; commit() stores it synchronously, which
     * suits the download thread that calls it.
     */
    final void saveSetting(String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.edit().putString(key, value).commit();
    }

    /**
     * Returns null when the key has never been saved.
     */
    private String getSetting(String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return sp.getString(key, null);
    }

    /**
     * Blocking network call, so it runs on a worker thread. Returns true only when the config's
     * version is greater than the saved one; any connection, parse or number error is printed and
     * yields false.
     */
    final boolean hasNewVersion() {
        final int versionCode = getVersionCode(activity);
        // With nothing saved yet, the installed version code is the baseline; for example, saved
        // "5" and config version "6" gives 6 > 5, so an update is offered.
        final int oldVersionCode = getSetting("version") != null ? Integer.parseInt(getSetting("version")) : versionCode;
        InputStream is = null;
        try {
            URL url = new URL(updateUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            is = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ConfigParser parser = new ConfigParser();
        try {
            configMap = parser.parse(is);
            if (configMap != null) {
                String version = configMap.get("version");
                if (Integer.valueOf(version).intValue() > oldVersionCode) {
                    return true;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Must run on the UI thread, which is why only the handler calls it. Touching outside does not
     * dismiss it, so the user has to pick a button.
     */
    final void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.soft_update_title));
        builder.setMessage(R.string.network_program_update);
        builder.setPositiveButton(R.string.soft_update_updatebtn, new UpdateConfirmListener(this));
        builder.setNegativeButton(R.string.soft_update_later, new UpdateLaterListener(this));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Runs on the UI thread from the confirm button. The progress dialog is assigned before the
     * thread starts because the handler dismisses it when the thread finishes.
     */
    final void downloadUpdate() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getResources().getString(R.string.soft_updating));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });
        progressDialog.show();
        new DownloadThread(this).start();
    }

    /**
     * Returns at once; the result arrives later through the handler.
     */
    public void startUpdateCheck() {
        new Thread(new UpdateCheckTask(this)).start();
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /** False when the download failed or was cancelled. */
    boolean downloadFile(String fileName) {
        File f = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            String path = activity.getFilesDir().getPath();
            // The file name replaces the last path segment of the update URL, so a config at
            // .../dir/config.xml yields .../dir/online_tv.xml.
            URL url = new URL(updateUrl.substring(0, updateUrl.lastIndexOf("/") + 1) + fileName);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            is = connection.getInputStream();
            // Saved under the app's private files directory with the same name, overwriting any
            // earlier copy.
            f = new File(path + "/" +
                    fileName);
            if (!f.exists()) {
                f.createNewFile();
            }

            fos = new FileOutputStream(f);
            byte[] buf = new byte[1024];
            int len = 0;
            int total = 0;
            while (true) {
                len = is.read(buf);
                total += len;
                // read returns -1 at end of stream, which ends the loop.
                if (len <= 0) {
                    break;
                }
                fos.write(buf, 0, len);
                // Cancel is checked after each chunk of up to 1024 bytes, so one more chunk may be
                // written after the user cancels.
                if (cancelled) {
                    break;
                }
            }
            fos.close();
            is.close();
            // A cancelled download still closes its streams but reports false, so the download
            // chain stops.
            return !cancelled;
        } catch (Exception e) {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e2) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e2) {
            }
            if (f != null) {
                try {
                    f.delete();
                } catch (Exception e2) {
                }
            }
            e.printStackTrace();
        }
        return false;
    }
}
