/*
 * Last guide screen. It plays a frame animation from the image view's background. When iv_msty is
 * tapped, it stores "splash_guide" as false in "user_pref" and opens the home page, so AActivity
 * skips the guide on later launches. The preference file name and key must match the ones
 * AActivity reads, or the guide would show on every launch.
 */
package com.qh.zhaiguanjia.ui.splash.frame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.ui.main.HomePageActivity;

/**
 * app启动界面
 *
 */
public class DActivity extends Activity{

	private SharedPreferences sp_setting;
	@Override 
	public void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState);
		//记录userinfo
		sp_setting = getSharedPreferences("user_pref", Context.MODE_PRIVATE);

		setContentView(R.layout.start_screen);

		ImageView image = (ImageView)findViewById(R.id.image);
		ImageView iv_msty = (ImageView)findViewById(R.id.iv_msty);
		anim = (AnimationDrawable)image.getBackground();
		anim.start();
		iv_msty.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//记录设置了app的引导 ,设置为false
				SharedPreferences.Editor edit = sp_setting.edit();
				edit.putBoolean("splash_guide", false);
				// commit writes synchronously before the home page starts, so the flag is already
				// stored when this screen finishes.
				edit.commit();

				Intent intent  = new Intent(DActivity.this,HomePageActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.ejt_base_slide_right_in, R.anim.ejt_slide_left_out);
				finish();
			}
		});
	}

	AnimationDrawable anim; 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				// Back is held here as on the other guide screens, so it does not leave the guide.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
