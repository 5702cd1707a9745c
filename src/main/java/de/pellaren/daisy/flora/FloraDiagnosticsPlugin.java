package de.pellaren.daisy.flora;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * Cordova plugin that writes the device log plus text passed in from JavaScript into a file and
 * offers it through a share chooser.
 */
public class FloraDiagnosticsPlugin extends CordovaPlugin {
    private static final String TAG = "FloraDiagnosticsPlugin";

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute action: " + action);
        if (callbackContext == null) {
            Log.e(TAG, "Callback is null. Cant respond to Cordova");
            return false;
        }

        // Argument positions: 0 is the recipient, 1 the subject, 2 the body, and 3 text appended
        // to the log as content. A null argument becomes null.
        if (Objects.equals(action, "createLogfileAndShare")) {
            String email = args.isNull(0) ? null : args.getString(0);
            String subject = args.isNull(1) ? null : args.getString(1);
            String body = args.isNull(2) ? null : args.getString(2);
            String javaScriptLog = args.isNull(3) ? null : args.getString(3);

            createLogFileAndShare(email, subject, body, javaScriptLog, callbackContext);
        } else {
            callbackContext.error("Unrecognized method");
        }
        // Returns true even for an unknown action, because the error has already been sent through
        // the callback.
        return true;
    }


    /**
     * Creates a log file and starts the share process, sharing the file through the FileProvider.
     *
     * @param email       string - email address to send logs to
     * @param subject     string - subject of the email
     * @param body        string - the body of the email
     * @param javaScriptLog string - additional log from the JavaScript console to append to the log file
     * @param callback    Callback - the return object to cordova
     */
    public void createLogFileAndShare(String email, String subject, String body, String javaScriptLog, CallbackContext callback) {
        try {
            // Get and read log
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append("\n");
            }
            bufferedReader.close();
            process.destroy();

            // Add additional log from javaScriptConsole
            log.append("\nJavaScriptConsole\n");
            if (javaScriptLog != null) {
                log.append(javaScriptLog);
            }

            // Save file
            String filePath = cordova.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/FloraIncognitaLog.txt";

            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

            // Write the log into the stream writer and close it
            outputStreamWriter.write(log.toString());
            outputStreamWriter.close();

            // Get a content URI for the file through the FileProvider
            File file = new File(filePath);
            // The authority must match the provider declared for the app, and its paths must cover
            // this directory; otherwise getUriForFile throws.
            Uri file_uri = FileProvider.getUriForFile(cordova.getContext(), "com.floraincognita.app.floraincognita.sharing.provider", file);

            // Send file
            Intent intent = new Intent(Intent.ACTION_SEND); // Call the default email sending app
            intent.setType("text/plain");
            // EXTRA_EMAIL takes an array. A null recipient gives an array holding one null.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            if (file_uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, file_uri);
            }

            // Allow read access to the file_uri which will be shared
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_TEXT, body);

            // Opens the share dialog
            cordova.getActivity().startActivity(Intent.createChooser(intent, "Sending email..."));

            // Success means the chooser was started, not that anything was sent.
            callback.success();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e);
            callback.error("Error creating the logfile or sharing it");
        }
    }
}
