/*
 * Hosts three tabbed pages in a ViewPager, each an OutputFragment built from its position index,
 * under a SlidingTabLayout strip that shows a title and an icon per tab. The tabTitles and
 * tabIcons arrays must keep the same length and order: the adapter takes its count and titles from
 * tabTitles, and the strip takes icons from tabIcons by index. Page selections are counted to
 * trigger interstitial ads, and the AdHelper created in onCreate is destroyed in onDestroy.
 */
package incredible.apps.mp3videoconverter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;

import incredible.apps.mp3videoconverter.media.ThemeHelper;

public class OutputActivity extends FragmentActivity {

	private ViewPager viewPager;

	private AdHelper adHelper;

	private final int[] tabTitles = new int[] {
			R.string.tab_trim_video,
			R.string.tab_trim_audio,
			R.string.tab_convert,
	};

	private final int[] tabIcons = new int[] {
			R.drawable.ic_tab_video_cutter,
			R.drawable.ic_tab_audio_cutter,
			R.drawable.ic_tab_video_to_audio
	};

	/**
	 * Static, so the count carries over between instances of this activity for the life of the
	 * process. Starting at 1, the first selection leaves it at 2 and the second at 3, so the first
	 * interstitial comes on the third selection, then the sixth, and so on.
	 */
	private static int pageChangeCount = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeHelper.applyTheme(this);
		setContentView(R.layout.activity_output);

		adHelper = new AdHelper(this);

		((TextView)findViewById(R.id.title_list)).setText(getTitle());
		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button reports a cancelled result before closing.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		viewPager = findViewById(R.id.view_pager);

		SlidingTabLayout tabs = findViewById(R.id.tab_navstrip);
		tabs.setCustomTabView(R.layout.tab_indicator2, android.R.id.icon1);
		tabs.setSelectedIndicatorColors(0xffe8e8e8);
		tabs.setDistributeEvenly(true);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {}
			@Override
			public void onPageScrollStateChanged(int i) {}
			@Override
			public void onPageSelected(int i) {
				// Show an interstitial on every third page change
				if (pageChangeCount % 3 == 0) {
					adHelper.showInterstitial();
				}
				pageChangeCount++;
			}
		});

		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return tabTitles.length;
			}

			@Override
			public Fragment getItem(int position) {
				return OutputFragment.newInstance(position);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(tabTitles[position]);
			}

		});

		tabs.setViewPager(viewPager, tabIcons);
	}
	
	@Override
	protected void onDestroy() {
		adHelper.destroy();
		super.onDestroy();
	}
	
	
}
