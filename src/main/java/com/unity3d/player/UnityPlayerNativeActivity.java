package com.unity3d.player;

import android.app.NativeActivity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnityPlayerNativeActivity extends NativeActivity 
{ 
	protected UnityPlayer mUnityPlayer; 

	// Unpacks the bundled archive into the app's data directory, skipping entries that already exist
	private void unpackBundledArchive(){

		String packageName = getPackageName();
		AssetManager am = this.getAssets();
		// Hard-coded path under the package's data directory, ending in a slash so entry names can
		// be appended directly.
		String dataPath = "/data/data/" + packageName + "/";

		try(InputStream is = am.open("bin/Data/Save/data1.mod");
			ZipInputStream zinputstream = new ZipInputStream(is)){
			ZipEntry zentry = null;

			while ((zentry = zinputstream.getNextEntry()) != null) 
			{
				// Entry names are appended as they are, so nested names create nested paths.
				// Existing files are never overwritten, so a changed archive will not replace
				// files already extracted.
				String zefullpath = dataPath + zentry.getName();
				File checkFile = new File(zefullpath);
				if (checkFile.exists() == false) 
				{
					if (zentry.isDirectory()) 
					{
						File unzipFile = new File(zefullpath);
						
						if (!unzipFile.exists())
						{
							unzipFile.mkdirs();
						}
					} 
					else 
					{
						
						// Copies in 2048-byte chunks. read returns -1 at the end of the current
						// entry, not at the end of the whole archive. The copy goes to a ".part" file
						// that takes the entry's name only once whole, so a cut-off copy is redone.
						byte[] buffer = new byte[2048];
						File partFile = new File(zefullpath + ".part");
						try (FileOutputStream fout = new FileOutputStream(partFile);
							 BufferedOutputStream bufferout = new BufferedOutputStream(fout, buffer.length)) {
						 
						 int size = 0;
						 while ((size = zinputstream.read(buffer, 0, buffer.length)) != -1) 
						 {
							 bufferout.write(buffer, 0, size);
						 }
						 bufferout.flush();
						}
						partFile.renameTo(checkFile);
					}
				} 
			} 
		} 
		catch (Exception e)
		{ 
			// Any failure ends extraction. Files written so far remain, a cut-off one only as its
			// ".part" file, and startup continues.
			e.printStackTrace(); 
		}
	}

	 @Override
	 public boolean dispatchKeyEvent(KeyEvent event) {
	  // Only ACTION_MULTIPLE events go straight to Unity; the rest take the normal dispatch, which
	  // ends in onKeyDown and onKeyUp.
	  return event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event);
	 }
	 
	 @Override
	 public void onConfigurationChanged(Configuration configuration)
	 {
	  super.onConfigurationChanged(configuration);
	  mUnityPlayer.configurationChanged(configuration);
	 }

	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		// Runs before super.onCreate, so the extracted files exist before the player is created.
		unpackBundledArchive();
		// Must come before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Stops NativeActivity from owning the window surface, leaving it to UnityPlayer.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);
		mUnityPlayer = new UnityPlayer(this);

		if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
		{
			getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
				      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(mUnityPlayer); 
		mUnityPlayer.requestFocus(); 
	} 

	@Override 
	protected void onDestroy() 
	{ 
		// The player is shut down before the activity itself is torn down.
		mUnityPlayer.quit(); 
		super.onDestroy(); 
	} 
	
	 @Override
	 public boolean onGenericMotionEvent(MotionEvent motionevent)
	 {
	  return mUnityPlayer.injectEvent(motionevent);
	 }
	 
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		return mUnityPlayer.injectEvent(event); 
	} 
	
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{ 
		return mUnityPlayer.injectEvent(event); 
	} 

	@Override 
	protected void onPause() 
	{ 
		// Pause and resume always run after the superclass calls, so the player follows the
		// activity state.
		super.onPause(); 
		mUnityPlayer.pause(); 
	} 

	@Override 
	protected void onResume() 
	{ 
		super.onResume(); 
		mUnityPlayer.resume(); 
	} 
	 
	@Override
	public boolean onTouchEvent(MotionEvent motionevent)
	 {
	  return mUnityPlayer.injectEvent(motionevent);
	 }
	 
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	 {
	  super.onWindowFocusChanged(hasFocus);
	  mUnityPlayer.windowFocusChanged(hasFocus);
	 }
}
