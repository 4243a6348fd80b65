/*
 * Shows one photo full screen on a black background: onCreate hides the status bar and the action
 * bar, makes a plain ImageView scaled to fit the whole layout, and has ImageFetcher load the
 * intent's "url" into it.
 */
package nl.renmelix.globalpetalert;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

import nl.renmelix.globalpetalert.util.ImageFetcher;

/**
 * Shows the photo at the intent's "url" full screen.
 */
public class ImageZoomActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();

		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(Color.BLACK);
		setContentView(imageView);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The longer screen side is passed as the size, so the value is the same in portrait and
		// landscape.
		ImageFetcher imageFetcher = new ImageFetcher(this, Math.max(metrics.widthPixels, metrics.heightPixels));
		imageFetcher.setLoadingImage(R.drawable.empty_photo);
		String url = getIntent().getStringExtra("url");
		// Without a url, nothing is loaded and the view keeps its black background.
		if (url != null) {
			imageFetcher.loadImage(url, imageView);
		}
	}
}
