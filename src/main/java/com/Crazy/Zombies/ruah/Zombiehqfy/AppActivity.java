/*
 * Game Activity that records itself in Global.zomwar and hands its lifecycle to two helpers: both
 * GoogleHelper and MobileAppHelper start on create, MobileAppHelper hears each resume, and
 * GoogleHelper gets every activity result and is shut down before the Activity's own destroy.
 */
package com.Crazy.Zombies.ruah.Zombiehqfy;

import android.content.Intent;
import android.os.Bundle;

import com.alsalin.common.Global;
import com.alsalin.google.GoogleHelper;
import com.alsalin.google.MobileAppHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.zomwar = this;
		GoogleHelper.init();
		MobileAppHelper.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobileAppHelper.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GoogleHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		GoogleHelper.onDestroy();
		super.onDestroy();
	}
}
