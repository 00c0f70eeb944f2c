package com.melterex.crookcatcher.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.ui.UnderlinePageIndicator;

/**
 * Setup wizard of six pages. The next button and page swipes both go through onNextClicked, so
 * per-page checks run on either path.
 */
public class Activity_Setup extends Activity {
	private ViewPager mPager;
	
	private View coverView;
	
	private Fragment_Setup_Activate frag_activate;
	private Fragment_Setup_lock frag_lock;
	private Fragment_Setup_AttemptsLimit frag_attemptsLimit;
	private Fragment_Setup_location frag_location;
	private Fragment_Setup_Email frag_email;
	private Fragment_Setup_LastPage frag_lastPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setup);
		
		LinearLayout lbtn_next = (LinearLayout)findViewById(R.id.btn_nextPage);
		lbtn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				onNextClicked(5000);
			}
		});
		
		
		mPager = (ViewPager)findViewById(R.id.setup_pager);
		mPager.setAdapter(new MyPagerAdapter(getFragmentManager()));
		// A limit of 10 keeps all six pages alive, so the fragment fields set in getItem stay
		// valid for onNextClicked.
		mPager.setOffscreenPageLimit(10);
		mPager.setCurrentItem(0);
	
		coverView = (View)findViewById(R.id.setup_pager_cover);
		coverView.setVisibility(View.GONE);
		
		UnderlinePageIndicator indicator = (UnderlinePageIndicator)findViewById(R.id.indicator);			
		indicator.setViewPager(mPager);
		indicator.setFades(false);
		indicator.setSelectedColor(0xffffffff);
        
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Only the scroll from page 4 to page 5 fades the cover, with alpha following the
				// drag offset from 0 to 1.
				if(position == 4) {
					setCoverAlpha(positionOffset);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageSelected(int position) {
				// A page change only runs the per-page checks. Type 4000 never advances the pager
				// on its own.
				onNextClicked(4000);
			}
			
		});
	}

	// type 5000: next button clicked, type 4000: page selected
	private void onNextClicked(int type) {
		boolean isOK = true;
		
		// The switch reads the current item, so after a swipe it is the page just selected, not
		// the one left.
		switch(mPager.getCurrentItem()) {
			case 2: // AttemptsLimit	
				if(frag_attemptsLimit != null) {
					// False means no limit was chosen yet and the fragment has just picked a
					// default.
					isOK = frag_attemptsLimit.onNextClick();
				}
				
				if(type == 5000) {
					if(!isOK) {
						// a default was just selected, go to the next page after a short delay
						Handler handler = new Handler();
		                // The 500 ms delay lets the default selection be seen before the pager
		                // moves on.
		                handler.postDelayed(new Runnable() {
				            @Override
				            public void run() {
			                	mPager.setCurrentItem(mPager.getCurrentItem()+1);		                	
				            }
				        }, 500);
		                // Keeps the immediate advance below from also running, which would skip
		                // two pages.
		                isOK = false;
					} 
				}
			break;
				
			case 4: // email
				if(type == 5000) {
					// The cover is faded in here on a button press. A swipe sets it through
					// setCoverAlpha instead.
					fadeInCover();
				}
			break;
		}
		
		if(isOK) {
			if(type == 5000) {
				mPager.setCurrentItem(mPager.getCurrentItem()+1, true);
			}
			
		}
		
	}
	
	private void setCoverAlpha(float alpha) {
		coverView.setAlpha(alpha);	
		
		// Alpha 0 hides the view with GONE so it no longer takes touches over the pager.
		if(alpha == 0) {
			coverView.setVisibility(View.GONE);
		} else {
			coverView.setVisibility(View.VISIBLE);			
		}
	}
	
	private void fadeInCover() {
		
		AlphaAnimation alphaUp = new AlphaAnimation(0.0f, 1.0f);
		alphaUp.setDuration(200);
		alphaUp.setFillAfter(true);
		
		// The view alpha is set to 1 first so the animation, which multiplies it, runs from 0 to
		// full.
		coverView.setAlpha(1.0f);
		coverView.setVisibility(View.VISIBLE);
		coverView.startAnimation(alphaUp);
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
	}
	
	/**
	 * Sets the horizontal padding from the devicetype string and orientation. Any other devicetype
	 * gives padding 0.
	 */
	public void setPagePadding(Configuration configuration, View rootView) {
		String deviceType = getResources().getString(R.string.devicetype);
		float landscape_padding = 0, portrait_padding = 0;
		
		switch(deviceType) {
		
			case "phone":
				portrait_padding = getResources().getDimension(R.dimen.setup_padding_horizontal_phone);
				landscape_padding = getResources().getDimension(R.dimen.setup_padding_horizontal_phone_landscape);
			break;
				
			case "7-inch-tablet":
				portrait_padding = getResources().getDimension(R.dimen.setup_padding_horizontal_small_tablet);
				landscape_padding = getResources().getDimension(R.dimen.setup_padding_horizontal_small_tablet_landscape);
			break;
				
			case "10-inch-tablet":
				portrait_padding = getResources().getDimension(R.dimen.setup_padding_horizontal_large_tablet);
				landscape_padding = getResources().getDimension(R.dimen.setup_padding_horizontal_large_tablet_landscape);
			break;
		
		};
		
		int finalPadding = 0;
		
		if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The dimension is cut to whole pixels, for example 24.7 gives 24.
			finalPadding = (int) portrait_padding;
		} else {
			finalPadding = (int) landscape_padding;
		}
		rootView.setPadding(finalPadding, 0, finalPadding, 0); 

	}
	
	
	class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The length of this array is the page count. Adding a page needs a title here and a case
		 * in getItem.
		 */
		private final String[] TITLES = { "1", "2", "3", "4", "5", "6" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length; // show all titles
		}

		@Override
		public Fragment getItem(int position) {			
			Fragment currentFragment;
			
			switch(position) {
				case 0:
					// Each created fragment is stored so the activity can call into it. Only
					// positions 0 to 5 return one, others give null.
					frag_activate = new Fragment_Setup_Activate();
					currentFragment = (Fragment) frag_activate;
				break;
				case 1:
					frag_lock = new Fragment_Setup_lock();
					currentFragment = (Fragment) frag_lock;
				break;
				case 2:
					frag_attemptsLimit = new Fragment_Setup_AttemptsLimit();
					currentFragment = (Fragment) frag_attemptsLimit;
				break;
				case 3:
					frag_location = new Fragment_Setup_location();
					currentFragment = (Fragment) frag_location;
				break;
				case 4:
					frag_email = new Fragment_Setup_Email();
					currentFragment = (Fragment) frag_email;
				break;
				case 5:
					frag_lastPage = new Fragment_Setup_LastPage();
					currentFragment = (Fragment) frag_lastPage;
				break;
				default:
					currentFragment = null;
				break;
			}		
			return currentFragment;
			
		}	

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object page = super.instantiateItem(container, position);
			// Pages restored after a recreation come back without getItem, so the field that
			// onNextClicked reads is taken from here as well.
			if (page instanceof Fragment_Setup_AttemptsLimit) frag_attemptsLimit = (Fragment_Setup_AttemptsLimit) page;
			return page;
		}
		
	}
	
}
