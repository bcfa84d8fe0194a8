/*
 * Launches the camera so it saves a photo for one controller, keyed by its serial number, into a
 * per-serial JPEG in the app's external Pictures directory. dispatchTakePictureIntent asks getFile
 * to create the target file, turns it into a content URI through the FileProvider authority and
 * hands that URI to the camera as the output location. getFile takes its path from getPath.
 * Calling getFile without creation looks up a photo that already exists.
 */
package com.jalsatra.btt;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public final class ControllerImage {
    private ControllerImage() { }

    private static final String TAG = "ControllerImage";
    private static final String NAME_PREFIX = "device_";
    private static final String NAME_SUFFIX = ".jpg";

    public static void dispatchTakePictureIntent(long serial, MyApplication application, MainActivity activity, int requestCode){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile;

        // Attempt to create the File where the photo should go
        try {
            imageFile = getFile(serial, activity.getApplicationContext(), true);
            // Without external storage there is no file for the camera to write into.
            if (imageFile == null) throw new IOException("External storage unavailable");
            Uri imageUri = FileProvider
                    .getUriForFile
                            (activity.getApplicationContext(),
                            "com.jalsatra.btt.fileprovider", imageFile
                            );

            // EXTRA_OUTPUT makes the camera write the full image into this file instead of
            // returning a thumbnail; the camera app receives a content URI rather than a raw file
            // path.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The activity flags and the home watcher are set before startActivity, so they are in
            // place by the time the camera takes the foreground.
            activity.needsToClearImageCache = true;
            activity.isTakingPicture = true;
            application.startHomeWatcher();
            activity.startActivity(takePictureIntent);

        } catch (IOException ex) {
            Log.e(TAG, "Failed to create image file for picture");
        } catch (ActivityNotFoundException e){
            Log.e(TAG, "Failed to launch camera activity");
        }
    }

    public static File getFile(long serial, Context context, boolean createIfNeeded) throws IOException {
        final String imagePath = getPath(serial, context);

        if (imagePath == null) {
            return null;
        }

        File file = new File(imagePath);

        if (createIfNeeded) {
            // createNewFile does nothing when the file already exists, so an earlier photo for the
            // same serial stays until the camera overwrites it; an I/O failure here propagates to
            // the caller.
            file.createNewFile();
        }

        if (file.exists()) {
            return file;
        }

        // Reached when the file does not exist, for example on a lookup with createIfNeeded false
        // before any photo was taken.
        return null;
    }

    private static String getPath(long serial, Context context){
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null){
            return null;
        }

        // For serial 42 this yields <Pictures dir>/device_42.jpg, so each serial maps to exactly
        // one file.
        return dir.getAbsolutePath() + File.separator + NAME_PREFIX + serial + NAME_SUFFIX;
    }
}
