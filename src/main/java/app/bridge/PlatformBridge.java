/*
 * Answers the USB storage channel on the Android side. pickRoot stores the pending reply and opens
 * the system tree picker. describeRoot turns a chosen tree URI into a flat map of its eligibility.
 * checkEligibility tests the provider, then the tree document, then a matching removable storage
 * volume, and names the first test that fails. startMediaStateEvents and stopMediaStateEvents
 * register and unregister one media mount receiver that forwards each event to a Dart event sink.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.torleria.mikey.MainActivity;

import java.util.Map;

import channels.MethodChannel;
import events.EventChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import plugin.PendingResult;

/**
 * Native side of the USB storage channel: picks a storage root, describes it, and reports media
 * mount state changes.
 */
public final class PlatformBridge {
    /**
     * Only trees from this document provider name their volume in the document id, which
     * checkEligibility relies on.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public final MainActivity activity;
    /**
     * pendingPickResult holds one reply at a time.
     */
    public MethodChannel channel;
    /** The root picker's pending reply, answered once by MainActivity.onActivityResult. */
    public PendingResult pendingPickResult;
    private BroadcastReceiver mediaStateReceiver;

    public PlatformBridge(MainActivity activity) {
        this.activity = activity;
    }

    public final void pickRoot(PendingResult result) {
        // The reply is stored before the picker opens, and a second call before the answer
        // replaces the one stored.
        pendingPickResult = result;
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 7026);
    }

    /**
     * Every key is present in the result, with a null value where a check never reached that
     * field.
     */
    public final Map<String, Object> describeRoot(Uri treeUri) {
        ExternalUsbEligibility eligibility = checkEligibility(treeUri);
        return MapsKt.mapOf(
            new Pair<String, Object>("treeUri", treeUri.toString()),
            new Pair<String, Object>("accepted", eligibility.accepted),
            new Pair<String, Object>("failureReason", eligibility.failureReason),
            new Pair<String, Object>("providerAuthority", eligibility.providerAuthority),
            new Pair<String, Object>("treeDocumentId", eligibility.treeDocumentId),
            new Pair<String, Object>("treeVolumeId", eligibility.treeVolumeId),
            new Pair<String, Object>("storageVolumeUuid", eligibility.storageVolumeUuid),
            new Pair<String, Object>("storageVolumeDescription", eligibility.storageVolumeDescription),
            new Pair<String, Object>("storageVolumeRemovable", eligibility.storageVolumeRemovable));
    }

    /** Accepts only a tree of the external-storage provider on a removable volume. */
    private ExternalUsbEligibility checkEligibility(Uri treeUri) {
        String authority = treeUri.getAuthority();
        String documentId = null;
        try {
            // getTreeDocumentId throws IllegalArgumentException for a URI that is not a tree.
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException notATree) {
            // Left null: the mask below drops it.
        }
        // The volume id is the text before the first colon, so "1234-ABCD:Music" gives
        // "1234-ABCD", and an id without a colon is used whole.
        String volumeId = documentId == null ? null : documentId.split(":", 2)[0];
        // Bit 8 marks a missing document id and bit 0x10 a missing volume id, and a missing
        // document id always sets both. In the tests, mask 0x18 makes an eligibility built with
        // "d" and "v" equal to one built with null ids.
        int unread = (documentId == null ? 8 : 0) | (volumeId == null ? 0x10 : 0);
        if (!EXTERNAL_STORAGE_AUTHORITY.equals(authority)) {
            return new ExternalUsbEligibility("unsupported_provider", authority, documentId, volumeId, unread);
        }
        if (volumeId == null) {
            return new ExternalUsbEligibility("no_tree_document", authority, documentId, volumeId, unread);
        }
        // A volume id is matched against each volume's UUID, so a volume whose getUuid returns
        // null never matches.
        for (StorageVolume volume : activity.getSystemService(StorageManager.class).getStorageVolumes()) {
            if (volumeId.equals(volume.getUuid())) {
                if (!volume.isRemovable()) {
                    // Both ids are known at this point, so no mask bit is set.
                    return new ExternalUsbEligibility("volume_not_removable", authority, documentId, volumeId, 0);
                }
                return new ExternalUsbEligibility(true, null, authority, documentId, volumeId,
                    volume.getUuid(), volume.getDescription(activity), true);
            }
        }
        return new ExternalUsbEligibility("volume_not_found", authority, documentId, volumeId, 0);
    }

    /** Sends {"state": "mounted"|"unmounted", "path": ...} for each media mount change. */
    public final void startMediaStateEvents(EventChannel.EventSink events) {
        // Any earlier receiver is removed first, so a repeated listen never leaves two receivers
        // sending to sinks.
        stopMediaStateEvents();
        mediaStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only MOUNTED and UNMOUNTED, so every other action here is
                // UNMOUNTED.
                String state = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) ? "mounted" : "unmounted";
                Uri data = intent.getData();
                events.success(MapsKt.mapOf(
                    new Pair<String, Object>("state", state),
                    new Pair<String, Object>("path", data == null ? null : data.getPath())));
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file URI, and a filter without a data scheme would not
        // match intents that carry data.
        filter.addDataScheme("file");
        activity.registerReceiver(mediaStateReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    public final void stopMediaStateEvents() {
        if (mediaStateReceiver != null) {
            // The field is cleared after unregistering, which makes a second stop, or a stop
            // without a start, do nothing.
            activity.unregisterReceiver(mediaStateReceiver);
            mediaStateReceiver = null;
        }
    }
}
