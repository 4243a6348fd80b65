package nl.renmelix.globalpetalert.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.List;

import nl.renmelix.globalpetalert.R;

public class IntentUtilities {

    /**
     * Returns null when no activity handles image capture. Otherwise the photo goes to
     * Pictures/localFolderName/localFileName, also given back as outputFile.
     */
    public static ExtraOutputIntent getCameraIntent(Context context, String localFolderName, String localFileName) {
        ExtraOutputIntent myresult = null;
        final Intent internalTakePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = context.getPackageManager().queryIntentActivities(internalTakePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (listCam != null && listCam.size() > 0) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir = new File(dir, localFolderName);
            if (!dir.exists()) {
                // mkdirs also creates missing parent folders, so a nested folder name works.
                dir.mkdirs();
            }
            File file = new File(dir, localFileName);
            // With EXTRA_OUTPUT the camera writes the full-size image to this file instead of
            // returning a thumbnail.
            internalTakePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            myresult = new ExtraOutputIntent(internalTakePictureIntent, file);
        }
        return myresult;
    }


    /**
     * return a cropintent if a croppactivity is found in the system
     *
     * @param context
     * @param srcImgUri         the source image uri
     * @param outputfolderName  the output folder after the cropping has become a ressource
     * @param outputfileName    the filename after the cropping has become a ressource
     * @param scaleCroppedImage to recize crop
     * @param outputX           resized crop
     * @param outputY           resized crop
     * @param aspectX           the X aspect ratio
     * @param aspectY           the Y aspect ratio
     * @return an ExtraOutputIntent object containg the Intent and the file where the cropped image will be stored
     */
    public static ExtraOutputIntent getCropIntent(Context context, Uri srcImgUri, String outputfolderName, String outputfileName, Boolean scaleCroppedImage, int outputX, int outputY, int aspectX, int aspectY) {
        // Stays null when no activity answers the crop action.
        ExtraOutputIntent myresult = null;

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() > 0) {
            // the first matching crop activity is used
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir = new File(dir, outputfolderName);
            if (!dir.exists()) {
                dir.mkdir();
            }
            cropIntent.setData(srcImgUri);
            cropIntent.putExtra("scale", scaleCroppedImage);
            cropIntent.putExtra("outputX", outputX);
            cropIntent.putExtra("outputY", outputY);
            cropIntent.putExtra("aspectX", aspectX);
            cropIntent.putExtra("aspectY", aspectY);
            cropIntent.putExtra("noFaceDetection", false);
            File file = new File(dir, outputfileName);
            // The cropped image is written here; callers read it back through outputFile.
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            ResolveInfo res = list.get(0);
            // Pinning the component sends the intent straight to the chosen activity, so no app
            // chooser appears.
            cropIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            File fi = new File(srcImgUri.toString());
            Log.i("cropIntent", "src file location:" + fi.getAbsolutePath());
            Log.i("cropIntent", "file location:" + file.getAbsolutePath());
            myresult = new ExtraOutputIntent(cropIntent, file);

        }
        return myresult;
    }

    /**
     * Offers gallery picking plus the camera in one chooser. outputFile is only where a camera
     * shot is stored (null without a camera app); a picked image comes back in the result data instead.
     */
    public static ExtraOutputIntent getGalleryCameraIntent(Context context) {
        ExtraOutputIntent myresult = null;
        final Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        final ExtraOutputIntent internalTakePictureIntent = getCameraIntent(context, "", "relatieTempPhoto.jpg");

        // EXTRA_INITIAL_INTENTS lists the camera entry ahead of the gallery targets.
        Intent chooserIntent = Intent.createChooser(pickIntent, context.getText(R.string.choosePhotoMenuLabel));

        // Add the camera options, when the device has a camera app; else only the gallery is offered.
        if (internalTakePictureIntent == null) {
            return new ExtraOutputIntent(chooserIntent, null);
        }
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{internalTakePictureIntent.intent});

        myresult = new ExtraOutputIntent(chooserIntent, internalTakePictureIntent.outputFile);
        return myresult;
    }


    /**
     * one class for 2 objects which are not unique in one method
     */
    public static class ExtraOutputIntent {
        /**
         * The activity launched with intent writes its image to outputFile; read it after the
         * result returns.
         */
        public Intent intent;
        public File outputFile;

        public ExtraOutputIntent(Intent intent, File outputFile) {
            super();
            this.intent = intent;
            this.outputFile = outputFile;
        }
    }
}
