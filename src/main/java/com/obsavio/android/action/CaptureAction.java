/*
 * Captures a container's view as a bitmap from its drawing cache and writes it to a named file, to
 * a media album, or to both. The file format follows the name: `.png` (any case) gives PNG,
 * anything else JPEG. An album image is written to a file from ApplicationContext, then added to
 * MediaStore and passed to the media scanner. The drawing cache is turned on only for the capture
 * and turned off again in finally.
 */
package com.obsavio.android.action;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class CaptureAction extends Action
{
	public CaptureAction(ActionManager actionManager, Action parent, Map<String, String> attrs)
	{
		super(actionManager, parent, attrs);
	}

	@Override
	public void run2(Container container)
	{
		// At least one output is needed; if both are given, the file is written first and then the
		// album copy.
		if (!properties.hasAttribute("tofile") && !properties.hasAttribute("toalbum"))
		{
			Logger2.warn("Capture", "The 'tofile' or 'toalbum' attribute is required but was not specified.");
			complete(container);
			return;
		}

		String fileName = properties.getString("tofile", container);
		String albumName = properties.getString("toalbum", container);
		
		String targetName = getProperties().getString("target", container);

		// Without a `target` attribute, the running container itself is captured.
		ViewGroup capturedContainer = container;
		if (getProperties().hasAttribute("target"))
		{
			capturedContainer = container.findContainer(targetName);
			
			if (target == null)
			{
				Logger2.warn("Capture", "Target container '" + targetName + "' not found.");
				complete(container);
				return;
			}
		}
		

		if (capturedContainer == null)
		{
			Logger2.warn("Capture", "Target container '" + targetName + "' not found.");
			complete(container);
			return;
		}
		
		// The drawing cache must be on before getDrawingCache returns the bitmap; finally turns it
		// off again.
		capturedContainer.setDrawingCacheEnabled(true);

		Bitmap quaotImage = capturedContainer.getDrawingCache();
		
		try
		{
			if (fileName != null)
			{
				File file = new FileUtils().toFile(fileName);

				// Upper-casing first makes the check ignore case, so shot.png and shot.PNG both
				// give PNG.
				if (fileName.toUpperCase().endsWith(".PNG"))
				{				
					 FileOutputStream fileOutputStream = new FileOutputStream(file);
					 boolean success = quaotImage.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
					 fileOutputStream.close();
		
					if (!success)
					{
						Logger2.warn("Capture", "Could not write image file: " +
									 FileUtils.getStorageDir().getPath() + "/" + fileName);
						complete(container);
						return;
					}
					else
					{
						Logger2.info("Capture", "Successfully wrote image file: " +
									FileUtils.getStorageDir().getPath() + "/" + fileName);
					}
				}
				else
				{
					 // Every name that does not end in .png, including one with no extension, is
					 // written as JPEG at quality 90.
					 FileOutputStream fileOutputStream = new FileOutputStream(file);
					 boolean success = quaotImage.compress(Bitmap.CompressFormat.JPEG, 90,fileOutputStream);
					 fileOutputStream.close();
	
					if (!success)
					{
						Logger2.warn("Capture", "Could not write image file: " +
									 FileUtils.getStorageDir().getPath() + "/" + fileName);
						complete(container);
						return;
					}
					else
					{
						Logger2.info("Capture", "Successfully wrote image file: " +
									FileUtils.getStorageDir().getPath() + "/" + fileName);
					}
				}
			}

			if (albumName != null)
			{
				
				// The album file comes from ApplicationContext; the album image is always JPEG,
				// whatever its name.
				File file =  ApplicationContext.createMediaFile(albumName, 1);
				Logger2.warn("Capture", "Trying to capture to album: " + (file != null ? file.getAbsolutePath() : null));
				OutputStream fileOutputStream  = new FileOutputStream(file);
				Logger2.warn("Capture", "" + ApplicationContext.getAppContext() + " -- " + file);
				boolean success = quaotImage.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
				fileOutputStream.close();

				if (!success)
				{
					Logger2.warn("Capture", "Could not write image file: " +
								 FileUtils.getStorageDir().getPath() + "/" + file.getAbsolutePath());
				}
				else
				{
					// Publish the written image to the device's media gallery
				 	MediaStore.Images.Media.insertImage(ApplicationContext.getAppContext().getContentResolver(), 
			                file.getAbsolutePath(), file.getName(), file.getName());

			        // Asks the media scanner to index the new file, passing the absolute path with
			        // no MIME type and no callback.
			        MediaScannerConnection.scanFile(WireFragment.getCurrentActivity(),
			                new String[]{file.getAbsolutePath()}, null,
			                null);
				}
			}
			
		}
		catch (IOException ie)
		{
			// An I/O failure is logged but not rethrown; finally still frees the cache and
			// completes.
			Logger2.warn("Capture", "Error capturing image: " + ie.getMessage(), ie);
		}
		finally
		{
			capturedContainer.setDrawingCacheEnabled(false);
			complete(container);
		}
	}

}
