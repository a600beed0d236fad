/*
 * Erases the app's local data only if Settings reports the game as bought; otherwise it shows a
 * notice and closes when OK is pressed. On API 19 and later, the ActivityManager call does the
 * wiping. On older releases, the code walks the app's data directory, which is the parent of the
 * cache directory, and removes everything except the lib entry through the recursive deleteFile
 * helper.
 */
package ua.daltefen;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

public class ClearDataActivity extends AppCompatActivity {
    private Settings settings;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clear_data);

        settings = new Settings(ClearDataActivity.this);

        // isGameBought decides the whole flow; nothing is removed for a user who has not bought
        // the game.
        if (settings.isGameBought()) {
            if (Build.VERSION.SDK_INT >= 19) {
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                File cacheDirectory = getCacheDir();
                File applicationDirectory = new File(cacheDirectory.
                        getParent());
                if (applicationDirectory.exists()) {
                    String[] fileNames = applicationDirectory.list();
                    for (String fileName : fileNames) {
                        // lib is skipped, and every other entry, including the cache directory
                        // itself, goes through deleteFile.
                        if (!fileName.equals("lib")) {
                            deleteFile(new File(applicationDirectory, fileName));
                        }
                    }
                }
                // One dialog, once every entry is handled.
                builder.setMessage(getResources().
                        getString(R.string.data_cleared_successfully))
                        .setPositiveButton(getResources().getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        ClearDataActivity.this.finish();
                                    }
                                }).setCancelable(false).create().show();
            }
        } else {
            // The dialog cannot be cancelled, so the only way out is the OK button, which finishes
            // the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(ClearDataActivity.this);
            builder.setMessage(getResources().getString(R.string.
                    cannot_clear_data)).
                    setPositiveButton(getResources().getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    ClearDataActivity.this.finish();
                                }
                            }).setCancelable(false).create().show();
        }
    }


    /**
     * Recurses into directories and deletes only the plain files, leaving the emptied directories
     * in place. Returns true when every file delete succeeded, false if any failed, and true for
     * null input. One failure does not stop the remaining deletes.
     */
    public static boolean deleteFile(File fileToBeDeleted) {
        boolean doneSuccessfully = true;

        if (fileToBeDeleted != null) {
            if (fileToBeDeleted.isDirectory()) {
                String[] filesInCacheDirectory = fileToBeDeleted.list();
                for (int i = 0; i < filesInCacheDirectory.length; i++) {
                    if (!deleteFile(new File(fileToBeDeleted, filesInCacheDirectory[i]))) {
                        doneSuccessfully = false;
                    }
                }
            } else {
                doneSuccessfully = fileToBeDeleted.delete();
            }
        }

        return doneSuccessfully;
    }
}
