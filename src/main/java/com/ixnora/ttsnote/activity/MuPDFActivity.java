/*
 * Bounces into DocumentActivity. The first onStart opens the file named by the "intent_data"
 * string extra through a FileProvider URI with read permission, in a new document task. The next
 * onStart, when the user comes back, finishes this activity. If a result arrives for request 42,
 * OK forwards the returned data to a new DocumentActivity, and CANCELED closes this screen.
 */
package com.ixnora.ttsnote.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.ixnora.ttsnote.mupdf.DocumentActivity;
import com.ixnora.ttsnote.views.BaseActivity;

import java.io.File;

/**
 * 用于跳转到 {@link com.ixnora.ttsnote.mupdf.DocumentActivity}
 */
public class MuPDFActivity extends BaseActivity {
	
	/**
	 * Set once DocumentActivity has been started, so the next onStart finishes instead of opening
	 * it again.
	 */
	protected boolean launched;
	private final String logTag = "MuPDF";
	protected final int requestCode = 42;
 
	@Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == this.requestCode) && (resultCode == Activity.RESULT_OK))
		{
			if (data != null) {
				Intent intent = new Intent(this, DocumentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(data.getData(), data.getType());
				intent.putExtra(getComponentName().getPackageName() + ".ReturnToLibraryActivity", 1);
				startActivity(intent);
			}
			// S_V2 is API 32. On newer versions the activity stays open after forwarding the
			// result.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
				finish();  	
			}
		}
		else if ((requestCode == this.requestCode) && (resultCode == Activity.RESULT_CANCELED)) 
		{
			finish();
		}		
		// Cleared after every result, so the next onStart launches DocumentActivity again.
		launched = false;
    }

   @Override
   public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launched = false;
   }
   
   @Override
   public void onPause() {
      super.onPause();
   }
   
   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onStart() {
      super.onStart();
      if (!launched) {
  		Intent intent = new Intent(this, DocumentActivity.class);
  		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
  		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
  		intent.setAction(Intent.ACTION_VIEW);
        String path = getIntent().getStringExtra("intent_data");
        // The authority is the package name plus ".fileprovider". getUriForFile throws if the file
        // lies outside the provider's configured paths, and a null extra makes new File throw.
        Uri uri = FileProvider.getUriForFile(this, this.getApplicationInfo().packageName + ".fileprovider",
                new File(path));
        intent.setDataAndType(uri, null);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("intent_data", path);
		intent.putExtra(getComponentName().getPackageName() + ".ReturnToLibraryActivity", 1);
		startActivity(intent);
		launched = true;
      } else finish();
   }
}
