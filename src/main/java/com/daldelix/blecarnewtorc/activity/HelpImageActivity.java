/*
 * Presents four help pages in a swipeable pager, with arrow buttons and a page counter. onCreate
 * inflates the four layouts once into list, and the inner adapter adds and removes those same View
 * objects instead of building new ones. The page-change listener keeps mPages in step with the
 * shown page and sets the title and arrow visibility. The arrow clicks then step the pager from
 * mPages.
 */
package com.daldelix.blecarnewtorc.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldelix.blebbcar2.R;

import java.util.ArrayList;

/**
 * @Description:使用帮助
 */
public class HelpImageActivity extends BaseActivity implements
		View.OnClickListener{

	private RelativeLayout back;
	private ImageView back2,mLeftIv,mRightIv;
	private TextView page,textViewtop;
	private ViewPager viewpager;
	private ViewPagerAdapter adapter;
	private ArrayList<View> list = new ArrayList<View>();
	/**
	 * Index of the page last reported by onPageSelected; it starts at 0, matching the first page.
	 */
	private int mPages;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		back = findViewById(R.id.helpimage_back21);
		back.setOnClickListener(this);
		back2 = findViewById(R.id.helpimage_back22);
		back2.setOnClickListener(this);
		mLeftIv = findViewById(R.id.left_iv);
		mRightIv = findViewById(R.id.right_iv);
		mLeftIv.setOnClickListener(this);
		mRightIv.setOnClickListener(this);
		// The pager opens on page 0, so the back arrow starts hidden.
		mLeftIv.setVisibility(View.GONE);
		viewpager= findViewById(R.id.viewhelp);
		page = findViewById(R.id.helppage);
		textViewtop = findViewById(R.id.textViewtop);

		LayoutInflater mInflater = LayoutInflater.from(this);
		View v1 = mInflater.inflate(R.layout.help1, null);
		View v2 = mInflater.inflate(R.layout.help2,null);
		View v3 = mInflater.inflate(R.layout.help3, null);
		View v4 = mInflater.inflate(R.layout.help4,null);
		list.add(v1);
		list.add(v2);
		list.add(v3);
		list.add(v4);

		adapter = new ViewPagerAdapter();
		viewpager.setAdapter(adapter);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The total is fixed at 4, matching the four views added to list; for position 2
				// this shows "3/4".
				page.setText(position+1 + "/4");
				mPages = position;
				// The left arrow is hidden on the first page and the right arrow on the last, so
				// onClick offers each step only where a neighbouring page exists.
				switch (position) {
				case 0:
					textViewtop.setText(getString(R.string.first_page));
					mLeftIv.setVisibility(View.GONE);
					mRightIv.setVisibility(View.VISIBLE);
					break;
				case 1:
					textViewtop.setText(getString(R.string.control_page));
					mLeftIv.setVisibility(View.VISIBLE);
					mRightIv.setVisibility(View.VISIBLE);
					break;
				case 2:
					textViewtop.setText(getString(R.string.drawBezier_control_page));
					mLeftIv.setVisibility(View.VISIBLE);
					mRightIv.setVisibility(View.VISIBLE);

					break;
				case 3:
					textViewtop.setText(getString(R.string.gravity_control_page));
					mLeftIv.setVisibility(View.VISIBLE);
					mRightIv.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}


	//返回按钮监听事件
	private void clickBack(){
		HelpImageActivity.this.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.helpimage_back21:
			clickBack();
			break;
		case R.id.helpimage_back22:
			clickBack();
			break;
		case R.id.left_iv:
			// Steps relative to mPages, so it depends on the listener above having recorded the
			// current page.
			viewpager.setCurrentItem(mPages -1);
			break;
		case R.id.right_iv:
			viewpager.setCurrentItem(mPages +1);
			break;
		default:
			break;
		}
	}

	public class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(list.get(position), 0);
			return list.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

}
