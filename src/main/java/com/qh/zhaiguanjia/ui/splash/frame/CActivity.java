/*
 * Third guide screen, built like BActivity. It starts the hand animation from iv_hand's
 * background, and a tap on the overlay image opens DActivity with a slide transition. It finishes
 * itself, so pressing back later cannot return here. A back press on this screen skips the default
 * Activity handling, so the guide does not close by that key.
 */
package com.qh.zhaiguanjia.ui.splash.frame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.qh.zhaiguanjia.R;

public class CActivity extends Activity {

	private ImageView iv = null;
	private ImageView iv_hand=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_c);

		iv = (ImageView) findViewById(R.id.touming);
		iv_hand = (ImageView) findViewById(R.id.iv_hand);

		//1、手的动画效果
		hand=(AnimationDrawable) iv_hand.getBackground();
		hand.start();



		//增加监听事件（点击空白位置）
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CActivity.this,DActivity.class);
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
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
