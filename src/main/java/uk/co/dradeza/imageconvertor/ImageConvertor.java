/*
 * Converts and resizes image files by decoding them with BitmapFactory and re-encoding them with
 * Bitmap.compress into the format chosen by the target path's extension. Convert can change the
 * format, while Resize keeps it and scales the longest side down first. Both check the paths,
 * choose a CompressFormat, write the target, and then raise an App Inventor event with the target
 * path, its byte size as text and as a readable string, and the source byte size. Bad input is
 * reported by throwing, not by an event.
 */
package uk.co.dradeza.imageconvertor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

public final class ImageConvertor extends AndroidNonvisibleComponent {

    /**
     * Non-visible components attach to the form that owns the container, so only the form is
     * passed up.
     */
    public ImageConvertor(ComponentContainer container){
        super(container.$form());
    }

    @SimpleFunction(description = "converts an image file from one format to another: jpg,png,webp. Quality can be from 0 to 100. Quality is ignored for a png")
    public void Convert(String path,int quality,String targetPath) throws Exception {

        // The target path is checked first, so a target with no extension is refused before the
        // source is read.
        int targetDotIndex = targetPath.lastIndexOf('.');
        if(targetDotIndex == -1){
            throw new FileNotFoundException("Incorrect output file path. Please provide a correct file path and filename with correct extension");
        }

        int dotIndex = path.lastIndexOf('.');
        String fileExtension = path.substring(dotIndex + 1).toLowerCase();
        // The source size is read before anything is written, so it still holds the original size
        // when the target path is the same file.
        String startFileSizeString = String.valueOf(new File(path).length());

        // With no dot, substring(0) yields the whole path, so the extension test below fails
        // anyway; the dotIndex test keeps that case explicit. Only the name is checked here; the
        // content is checked when it is decoded.
        if(dotIndex == -1 ||
                (!fileExtension.equals("png") && !fileExtension.equals("jpg") && !fileExtension.equals("webp"))
        ){
            throw new FileNotFoundException("Input file not found, please provide a correct file path and filename with correct extension");
        }

        // The variable is reused for the target extension, and the switch picks the output format
        // from it alone, so "a.png" to "b.jpg" re-encodes as JPEG.
        fileExtension = targetPath.substring(targetDotIndex + 1).toLowerCase();

        Bitmap.CompressFormat compressFormat = null;
            switch (fileExtension){
                case "png" :
                    compressFormat = Bitmap.CompressFormat.PNG;
                    break;
                case "jpg" :
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    break;
                case "webp" :
                    // On API levels above Q (29), WEBP is deprecated and WEBP_LOSSY gives the same
                    // lossy behaviour, so the SDK level decides which constant is used.
                    if (GetSdk() > Build.VERSION_CODES.Q) {
                        compressFormat = Bitmap.CompressFormat.WEBP_LOSSY;
                    } else {
                        compressFormat = Bitmap.CompressFormat.WEBP;
                    }
                    break;
                default :
                    // Any other extension, for example "jpeg" or "gif", is refused here, before
                    // the target is opened.
                    throw new IllegalStateException("Unexpected value: " + fileExtension);
            }

        // The source is decoded before the target is opened, so a source that can't be read leaves
        // the target as it was, and the same path for both overwrites the source.
        Bitmap sourceBitmap = BitmapFactory.decodeFile(path);
        if(sourceBitmap == null){
            throw new FileNotFoundException("Input file not found, please provide a correct file path and filename with correct extension");
        }
        try (FileOutputStream out = new FileOutputStream(targetPath)) {
            // Quality is passed to the encoder unchanged; PNG is lossless, so the encoder ignores
            // it for that format.
            sourceBitmap.compress(compressFormat, quality, out);
            File targetFile = new File(targetPath);
            long fileSizeInBytes  = targetFile.length();
            // Sizes are sent as strings; for example, a 1536-byte output gives "1536" and "1.5
            // KB".
            AfterConvertImage(targetPath,String.valueOf(fileSizeInBytes),formatFileSize(fileSizeInBytes),startFileSizeString);
        }

    }

    @SimpleFunction(description = "Resizes an image file, with format: jpg,png,webp. A single size is required (will adjust to the longest side), and aspect ratio will be retained. Important! use the same extension for target and output. Use the same path for target and output if you want to overwrite the target file - this is irreversible.")
    public void Resize(String path,int resize,int quality,String targetPath) throws Exception {

        int targetDotIndex = targetPath.lastIndexOf('.');
        if(targetDotIndex == -1){
            throw new FileNotFoundException("Incorrect output file path. Please provide a correct file path and filename with correct extension");
        }
        
        // A missing dot gives index -1, and substring(0) then returns the whole path, so there is
        // no exception here and the check below refuses it.
        int dotIndex = path.lastIndexOf('.');
        String fileExtension = path.substring(dotIndex + 1).toLowerCase();
        String targetFileExtension = targetPath.substring(targetDotIndex + 1).toLowerCase();

        // Decoding happens before validation, so a file with a valid name but unreadable content
        // is caught by the same null test.
        Bitmap sourceBitmap = BitmapFactory.decodeFile(path);
        String startFileSizeString = String.valueOf(new File(path).length());

        // Resize also requires the source and target extensions to match, so no format change
        // happens here, and a source that can't be decoded is refused before the target is opened.
        if(dotIndex == -1 ||
                (!fileExtension.equals("png") && !fileExtension.equals("jpg") && !fileExtension.equals("webp")) ||
                !fileExtension.equals(targetFileExtension) || sourceBitmap == null
        ){
            throw new FileNotFoundException("Input file not found, please provide a correct file path and filename with correct extension");
        }


        Bitmap.CompressFormat compressFormat = null;
        switch (targetFileExtension){
            case "png" :
                compressFormat = Bitmap.CompressFormat.PNG;
                break;
            case "jpg" :
                compressFormat = Bitmap.CompressFormat.JPEG;
                break;
            case "webp" :
                if (GetSdk() > Build.VERSION_CODES.Q) {
                    compressFormat = Bitmap.CompressFormat.WEBP_LOSSY;
                } else {
                    compressFormat = Bitmap.CompressFormat.WEBP;
                }
                break;
            default :
                throw new IllegalStateException("Unexpected value: " + targetFileExtension);
        }

        // Passing false truncates an existing target, so overwriting a longer file leaves no
        // trailing bytes.
        try (FileOutputStream out = new FileOutputStream(targetPath, false)) {
            // When the image is already small enough, resizeBitmap returns the same Bitmap, but it
            // is still re-encoded at the given quality, so the file can still change.
            Bitmap newBitmap = resizeBitmap(sourceBitmap,resize);
            newBitmap.compress(compressFormat, quality, out);
            out.close();
            File targetFile = new File(targetPath);
            long fileSizeInBytes = targetFile.length();
            // The size is read after the stream is closed, so it covers all written bytes.
            AfterResizeImage(targetPath, String.valueOf(fileSizeInBytes),formatFileSize(fileSizeInBytes),startFileSizeString);
        }

    }

    // Scales the longest side down to size, keeping the aspect ratio; smaller images are returned unchanged.
    public static Bitmap resizeBitmap(Bitmap original, int size) {
            try {
                // Square images take this branch, so height is the side measured.
                if (original.getHeight() >= original.getWidth()) {
                    if (original.getHeight() <= size) {
                        return original;
                    }

                    double aspectRatio = (double) original.getWidth() / (double) original.getHeight();
                    // The cast truncates; for example, 3000x4000 with size 1000 gives aspectRatio
                    // 0.75 and 750x1000.
                    int scaleWidth = (int) (size * aspectRatio);
                    int scaleHeight = size;
                    return Bitmap.createScaledBitmap(original, scaleWidth, scaleHeight, false);

                } else {
                    if (original.getWidth() <= size) {
                        return original;
                    }
                    double aspectRatio = (double) original.getHeight() / (double) original.getWidth();
                    int scaleWidth = size;
                    // For example, 4000x3000 with size 1000 gives 1000x750. A size of zero or
                    // less, or a very thin image, can yield a side of zero, which
                    // createScaledBitmap rejects.
                    int scaleHeight = (int) (size * aspectRatio);
                    return Bitmap.createScaledBitmap(original, scaleWidth, scaleHeight, false);


                }
            } catch (Exception e) {
                // Any failure during scaling falls back to the unscaled bitmap, so Resize then
                // writes the image at its original dimensions.
                return original;
            }
    }

    /**
     * The SDK level is read at run time, so the WebP choice follows the device, not the build.
     */
    private int GetSdk(){
        return Build.VERSION.SDK_INT;
    }

    @SimpleEvent(description = "Called after the image is converted.Provides file path, output size, in bytes, a formatted output size, and the target size in bytes")
    public void AfterConvertImage(String path,String endSize,String formattedEndSize, String startSize) {
        // The event is dispatched on the calling thread before Convert returns, with arguments in
        // the order the block declares.
        EventDispatcher.dispatchEvent(this, "AfterConvertImage",path,endSize,formattedEndSize,startSize);
    }

    @SimpleEvent(description = "Called after the image is resized. Provides file path, output size, in bytes, a formatted output size, and the target size in bytes")
    public void AfterResizeImage(String path,String endSize,String formattedEndSize, String startSize) {
        // Same argument order as AfterConvertImage, so handlers can share logic.
        EventDispatcher.dispatchEvent(this, "AfterResizeImage",path,endSize,formattedEndSize,startSize);
    }

    private static String formatFileSize(long sizeInBytes) {
        double sizeInKilobytes = (double) sizeInBytes / 1024;
        double sizeInMegabytes = (double) sizeInBytes / 1024 / 1024;
        double sizeInGigabytes = (double) sizeInBytes / 1024 / 1024 / 1024;
        double sizeInTerabytes = (double) sizeInBytes / 1024 / 1024 / 1024 / 1024;

        String result;
        final DecimalFormat format = new DecimalFormat("0.0");
        final DecimalFormat noDecimalFormat = new DecimalFormat("0");
        // The comparisons are strict, so exactly 1024 bytes prints "1024 Bytes", 1536 prints "1.5
        // KB", and 1048576 prints "1024.0 KB".
        if (sizeInTerabytes > 1) {
            result = format.format(sizeInTerabytes) + " TB";
        } else if (sizeInGigabytes > 1) {
            result = format.format(sizeInGigabytes) + " GB";
        } else if (sizeInMegabytes > 1) {
            result = format.format(sizeInMegabytes) + " MB";
        } else if (sizeInKilobytes > 1) {
            result = format.format(sizeInKilobytes) + " KB";
        } else {
            // Sizes up to 1024 bytes are shown as whole numbers, since bytes have no fraction.
            result = noDecimalFormat.format(sizeInBytes) + " Bytes";
        }

        return result;
    }

}
