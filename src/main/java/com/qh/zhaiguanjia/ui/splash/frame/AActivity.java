/*
 * First of four guide screens, which run A, B, C, D. On launch it reads the "splash_guide" flag
 * from the "user_pref" preferences, and only DActivity sets that flag to false. If the flag is
 * false, the guide has been seen and the screen goes straight to the home page. Otherwise it plays
 * the hand animation and opens BActivity with a slide transition when the overlay image is tapped.
 */
package com.qh.zhaiguanjia.ui.splash.frame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.ui.main.HomePageActivity;

public class AActivity extends Activity {

	private ImageView iv = null;
	private ImageView iv_hand=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 已看过引导页则直接进入首页
		if (!getSharedPreferences("user_pref", Context.MODE_PRIVATE).getBoolean("splash_guide", true)) {
			startActivity(new Intent(this, HomePageActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_a);
		
		iv = (ImageView) findViewById(R.id.touming);
		iv_hand = (ImageView) findViewById(R.id.iv_hand);
		
		//1、手的动画效果
		hand=(AnimationDrawable) iv_hand.getBackground();
		hand.start();

		//增加监听事件（点击空白位置）
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AActivity.this,BActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.ejt_base_slide_right_in, R.anim.ejt_slide_left_out);
				finish();
			}
		});

	}

	AnimationDrawable hand;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				// Returning here without calling super keeps the Activity's default back handling,
				// which would close the guide, from running.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
