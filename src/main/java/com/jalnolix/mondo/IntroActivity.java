package com.jalnolix.mondo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalnolix.mondo.fragments.IntroFragment;

/**
 * The intro guide: IntroFragment pages 0 to 2 in a ViewPager. Each page slides its image up when
 * it is shown.
 */
public class IntroActivity extends FragmentActivity {

    private static final int NUM_PAGES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        final ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
        final FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return IntroFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return NUM_PAGES;
            }
        };
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // instantiateItem hands back the page the pager already holds.
                ((IntroFragment) adapter.instantiateItem(pager, position)).slideUpImage();
            }
        });
    }
}
