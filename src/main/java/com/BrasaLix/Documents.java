/*
 * Decodes a base64 image string and writes its bytes as a named file under the public Pictures
 * directory plus a caller-given subfolder, then asks the media scanner to index it. All of this
 * runs in one static call on the calling thread except the scan, which finishes asynchronously and
 * only logs its result when the verbose flag is set.
 */
package com.BrasaLix;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Documents writes base64 encoded images into the public external storage.
 * <br>
 * Files are stored
 * into : Environment.DIRECTORY_PICTURES + the given folder, and then handed to the media scanner.
 */
public class Documents {
	private static final String TAG = "Unity";
	public static boolean saveImageToExternal(String imgName, String img, String path) {
		byte[] bytes;
			// Decoding sits outside the try, so malformed base64 throws IllegalArgumentException
			// to the caller instead of returning false.
			bytes = Base64.decode(img, Base64.DEFAULT);
			// This is plain concatenation with no separator, so the folder should begin with a
			// slash: "/Scans" gives "Pictures/Scans".
			path = android.os.Environment.DIRECTORY_PICTURES + path;
			if( WebCamTextureCameraExt.verbose ) Log.d(TAG,"Documents: Saving image to album : "+path);
			try{
				Context context = UnityPlayer.currentActivity;
				File storagePath = Environment.getExternalStoragePublicDirectory( path );
				
				if( WebCamTextureCameraExt.verbose ) Log.d(TAG,"Documents: ensuring path exists: "+storagePath.toString());
				// Creates any missing parent folders; the result is not checked, so a failure here
				// shows up as an IOException when the stream opens.
				storagePath.mkdirs();
				if( WebCamTextureCameraExt.verbose ) Log.d(TAG,"Documents: done");
				
				if( WebCamTextureCameraExt.verbose ) Log.d(TAG,"Documents: creating File instance.");
				File myImage=new File(storagePath,imgName);
				
				if( WebCamTextureCameraExt.verbose ) Log.d(TAG,"Documents: creating Output stream...");
				FileOutputStream fos=new FileOutputStream(myImage);
				try{
					if( WebCamTextureCameraExt.verbose ) Log.d(TAG,"Documents: writing nbytes to file : "+bytes.length);
					fos.write(bytes);
					fos.flush();
					
					if( WebCamTextureCameraExt.verbose ) Log.d(TAG,"Documents: done...");
					fos.close();
					if( WebCamTextureCameraExt.verbose )  Log.d(TAG,"Documents: Scanning file...");
					// The stream is closed before scanning so the scanner reads the complete file.
					MediaScannerConnection.scanFile(context, 
							new String[]{myImage.getAbsolutePath()}, 
							null, 
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									if( WebCamTextureCameraExt.verbose )  Log.d(TAG, "Documents: Scanned " + path + ": -> uri=" + uri);
								}
							});
				}catch (Exception e){
					Log.d(TAG,"Documents: Exception : "+e.toString());
					fos.close();
					return false;
				}
			}
			catch (IOException e){
				Log.d(TAG,"Documents: IOException : "+e.toString());
				return false;
			}
			// True means the bytes were written; the scan may still be running.
			return true;
		}
}
