/*
 * Keeps a per-device demo time record in the Firebase node activatedDevicesIds, keyed by the
 * device's ANDROID_ID. addActivatedDeviceIdIfNeededAndSetUpDeviceUser is the entry point: it reads
 * the node once and writes the supplied duration for a device that has no entry. It then calls
 * setUpCurrentDeviceUser, which reads the stored seconds back into a CurrentUser saved in Settings
 * and starts TimeExpirationService. updateRemainingDemoTimeForUser later writes the remaining
 * seconds under the same key.
 */
package ua.daltefen;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivatedDevicesEdit {
    private Context context;

    private DatabaseReference activatedDevicesRoot;

    private List<String> deviceIds;

    public ActivatedDevicesEdit(Context context) {
        activatedDevicesRoot = FirebaseDatabase.getInstance().getReference().getRoot()
                .child("activatedDevicesIds");
        this.context = context;
    }

    /**
     * Writes the smaller of the seconds stored for the saved user and secondsLeft, so the written
     * value never exceeds the locally stored one. For example, a stored 300 with secondsLeft 500
     * writes 300, while secondsLeft 200 writes 200. With no saved user, secondsLeft is written as
     * given.
     */
    public void updateRemainingDemoTimeForUser(int secondsLeft) {
        Settings settings = new Settings(context);
        final String thisDeviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        if (settings.getCurrentUser() != null && settings.getCurrentUser().getSecondsLeftForDemo() <
                secondsLeft) {
            activatedDevicesRoot.child(thisDeviceId).setValue(settings.getCurrentUser().getSecondsLeftForDemo());
        } else {
            activatedDevicesRoot.child(thisDeviceId).setValue(secondsLeft);
        }
    }

    private void setUpCurrentDeviceUser() {
        final String thisDeviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        activatedDevicesRoot.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                CurrentUser currentUser = new CurrentUser();
                currentUser.setDeviceId(thisDeviceId);
                // The entry must hold an integer, which the database client returns as a Long. It
                // is unboxed into the long field and later narrowed to int for Settings.
                currentUser.setSecondsLeftForDemo((Long) dataSnapshot.child(thisDeviceId).getValue());

                Settings settings = new Settings(context);
                settings.setCurrentUser(currentUser);
                settings.setSecondsLeftUntilDemoExpiration((int) currentUser.getSecondsLeftForDemo());

                activateDemoTimerIfNeeded();

                activatedDevicesRoot.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void activateDemoTimerIfNeeded() {
        TimeExpirationService.startService(context);
    }

    public void addActivatedDeviceIdIfNeededAndSetUpDeviceUser(final String deviceId, final Object duration) {
        deviceIds = new ArrayList<>();

        // A persistent listener that removes itself at the end of its first callback, so it acts
        // on a single snapshot of the node.
        activatedDevicesRoot.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot data: dataSnapshot.getChildren()) {
                    deviceIds.add(data.getKey());
                }

                // updateChildren adds only this key and leaves other devices' entries untouched.
                // Both branches then load this device's record into Settings.
                if (!dataSnapshot.hasChild(deviceId)) {
                    Map<String, Object> idSetter = new HashMap<>();
                    idSetter.put(deviceId, duration);
                    activatedDevicesRoot.updateChildren(idSetter);

                    setUpCurrentDeviceUser();
                } else {
                    setUpCurrentDeviceUser();
                }

                activatedDevicesRoot.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
