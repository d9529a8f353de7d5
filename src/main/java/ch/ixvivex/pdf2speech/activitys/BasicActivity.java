/*
 * Base activity that hides the title bar, gives subclasses a Vibrator and the shared
 * ApplicationDataHolder, and builds an options menu with speed and language submenus. Each menu
 * selection vibrates briefly before the default handling runs.
 */
package ch.ixvivex.pdf2speech.activitys;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;

import ch.ixvivex.pdfspeaker.R;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

public class BasicActivity extends Activity {

	protected ApplicationDataHolder appState;
	protected Vibrator vib;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Android requires window features before content is set, so this works only if subclasses
		// call super.onCreate before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The cast throws ClassCastException unless the manifest declares ApplicationDataHolder as
		// the application class.
		appState = (ApplicationDataHolder) getApplication();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Speed items get IDs 100 to 102 under submenu 99, and language items get IDs 200 to 205
		// in group 1 under submenu 199. A selection handler must match these numbers.
		SubMenu speedMenu = menu.addSubMenu(0, 99, 2, getResources().getString(R.string.config_speed));
		speedMenu.setIcon(android.R.drawable.ic_menu_preferences);
		speedMenu.add(0, 100, 0, "slow");
		speedMenu.add(0, 101, 0, "normal");
		speedMenu.add(0, 102, 0, "fast");
		
		SubMenu langMenu = menu.addSubMenu(0, 199, 3, getResources().getString(R.string.config_sprache));
		langMenu.setIcon(android.R.drawable.ic_menu_rotate);
		langMenu.add(1, 200, 0, "English");
		langMenu.add(1, 201, 0, "Nederlands");
		langMenu.add(1, 202, 0, "Français");
		langMenu.add(1, 203, 0, "Deutsch");
		langMenu.add(1, 204, 0, "Italiano");
		langMenu.add(1, 205, 0, "Castellano");
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Vibrates for 100 ms on every selection, including opening a submenu.
		vib.vibrate(100);
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every callback is empty, so ad events reported to this listener have no effect.
	 */
	public class MyAdListener implements AdListener {

		@Override
		public void onReceiveAd(Ad ad) {
		}

		@Override
		public void onPresentScreen(Ad ad) {
		}

		@Override
		public void onLeaveApplication(Ad ad) {
		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		}

		@Override
		public void onDismissScreen(Ad ad) {
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
