/*
 * Provides three Cordova actions, set, get and remove, that store, read and delete a string value
 * under a key in Google Play services Block Store. set and get reply through listeners on the
 * asynchronous Block Store task, which run after execute has already returned true. remove sends
 * its delete request and reports success at once, without waiting for the task. A missing key or
 * value argument, or an unknown action, reports an error and makes execute return false.
 */
package de.pellaren.daisy.flora;

import android.util.Log;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class SharedSecretsPlugin extends CordovaPlugin {
    private static final String TAG = "SharedSecretsPlugin";

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // The arrow-form switch has no fall-through, so each case ends either at its own return or
        // at the shared return true.
        switch (action) {
            case "set" -> {
                if (args.isNull(0) || args.isNull(1)) {
                    Log.e(TAG, "No key/value pair for storing given.");
                    callbackContext.error("No key/value pair for storing given.");
                    return false;
                }

                final String key = args.getString(0);
                final String credentials = args.getString(1);

                // Store credentials in the Google account through Block Store
                final BlockstoreClient client = Blockstore.getClient(cordova.getContext());
                // The value is encoded with the default charset, and get decodes it with new
                // String(bytes), which uses the same default.
                final byte[] credentialBytes = credentials.getBytes();
                // setShouldBackupToCloud(true) asks Block Store to include these bytes in cloud
                // backup as well.
                final StoreBytesData storeRequest = new StoreBytesData.Builder().setBytes(credentialBytes).setKey(key).setShouldBackupToCloud(true).build();

                // success or error is called later, when the task finishes. The JavaScript side
                // waits on that call, not on the value execute returns.
                client.storeBytes(storeRequest).addOnSuccessListener(result -> {
                    Log.d(TAG, "credentials stored successfully in Google account");
                    callbackContext.success();
                }).addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to store bytes in Google Account", e);
                    callbackContext.error("Failed to store credentials in Google account");
                });
            }
            case "get" -> {
                final BlockstoreClient client = Blockstore.getClient(this.cordova.getContext());
                if (args.isNull(0)) {
                    Log.e(TAG, "No key for storing given.");
                    callbackContext.error("No key for storing given.");
                    return false;
                }
                final String key = args.getString(0);

                // Only the single requested key is fetched, so the result map holds at most that
                // key.
                final RetrieveBytesRequest retrievalRequest = new RetrieveBytesRequest.Builder()
                        .setKeys(Collections.singletonList(key))
                        .build();
                client.retrieveBytes(retrievalRequest).addOnSuccessListener(result -> {
                    final Map<String, RetrieveBytesResponse.BlockstoreData> blockstoreDataMap = result.getBlockstoreDataMap();

                    // An empty map means nothing is stored under the key, and this is reported as
                    // an error rather than as an empty value.
                    if (blockstoreDataMap.isEmpty()) {
                        callbackContext.error("No user credentials found in the Google Account");
                    } else {
                        final String resultCredentials = new String(Objects.requireNonNull(blockstoreDataMap.get(key)).getBytes());
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, resultCredentials));
                    }

                }).addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to store bytes in Google Account ", e);
                    callbackContext.error("No connection to Google Services possible");
                });
            }
            case "remove" -> {
                if (args.isNull(0)) {
                    Log.e(TAG, "No key for storing given.");
                    callbackContext.error("No key for storing given.");
                    return false;
                }

                final String key = args.getString(0);

                final BlockstoreClient client = Blockstore.getClient(this.cordova.getContext());
                final DeleteBytesRequest deletionRequest = new DeleteBytesRequest.Builder()
                        .setKeys(Collections.singletonList(key))
                        .build();

                // The returned task is not observed, so success is reported even if the deletion
                // later fails.
                client.deleteBytes(deletionRequest);
                callbackContext.success();
            }
            default -> {
                Log.w(TAG, "Unrecognized command");
                callbackContext.error("Unrecognized command");
                // false tells Cordova that the action was not handled; the error callback has
                // already been sent.
                return false;
            }
        }

        // true means the action was accepted. For set and get, the result comes later through the
        // listeners.
        return true;
    }
}
