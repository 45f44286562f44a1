/*
 * Runs only on the app's first start, showing a swipeable intro pager whose bottom button changes
 * its icon, label and action to match the selected page. On every later start it opens Main right
 * away. The firstLaunch preference is cleared as soon as the intro is built. A single page-change
 * listener replaces the button's click handler for each page, so the button always knows which
 * page comes next. On the last page the button opens Main and closes the intro.
 */
package com.renneza.cameraguardfree;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renneza.cglibrary.BlockHistory;
import com.renneza.cglibrary.IntroPagerAdapter;
import com.renneza.cglibrary.LanguageUtil;
import com.renneza.cglibrary.PrefStore;

public class Firstlaunch extends FragmentActivity {

    /**
     * Set to true once page 1, 2 or 3 is selected. It only affects the first click handler, which
     * runs before any page change has replaced it.
     */
    private boolean pagerMoved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefStore prefs = new PrefStore(this);
        LanguageUtil.applyLanguage(this);
        // A missing key counts as a first launch. The flag is written false before the intro is
        // built, so leaving the intro unfinished still sends the next launch straight to Main.
        if (prefs.getBoolean("firstLaunch", true)) {
            prefs.putBoolean("firstLaunch", false);
            setContentView(R.layout.fragment_firstlaunch);

            final IntroPagerAdapter pageradapter = new IntroPagerAdapter(getSupportFragmentManager());
            final ImageView navigationicon = (ImageView) findViewById(R.id.navigation);
            final LinearLayout buttonlayout = (LinearLayout) findViewById(R.id.b_firstlaunch);
            final TextView btfText = (TextView) findViewById(R.id.tf_buttonfirstlaunch);
            final ViewPager pager = (ViewPager) findViewById(R.id.pager);

            pager.setAdapter(pageradapter);
            pager.setCurrentItem(0);

            // The page-change listener is added after setCurrentItem(0), so this handler serves
            // page 0 until the first page change installs its own.
            buttonlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!pagerMoved)
                        pager.setCurrentItem(1);
                }
            });

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Each branch installs a fresh click handler that moves exactly one page ahead
                    // of the selected one. For example, selecting page 2 makes the button go to
                    // page 3. Position 0 is reached here only when the user swipes back. Any
                    // position above 3 keeps the previous icon, label and handler.
                    if (position == 0) {
                        navigationicon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_1));
                        btfText.setText(getResources().getString(R.string.weiter));
                        buttonlayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pager.setCurrentItem(1);
                            }
                        });
                    } else if (position == 1) {
                        pagerMoved = true;
                        navigationicon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_2));
                        btfText.setText(getResources().getString(R.string.weiter));
                        buttonlayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pager.setCurrentItem(2);
                            }
                        });
                    } else if (position == 2) {
                        pagerMoved = true;
                        navigationicon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_3));
                        btfText.setText(getResources().getString(R.string.weiter));
                        buttonlayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pager.setCurrentItem(3);
                            }
                        });
                    } else if (position == 3) {
                        // On the last page the label changes to get_started and the button opens
                        // Main. finish() keeps back from returning to the intro.
                        pagerMoved = true;
                        navigationicon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_4));
                        btfText.setText(getResources().getString(R.string.get_started));
                        buttonlayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getApplicationContext(), Main.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            BlockHistory.initialize(Firstlaunch.this);
        } else {
            // The first launch has already happened, so no layout is set. The activity hands over
            // to Main and finishes so that it doesn't stay in the back stack.
            Intent intent = new Intent(getApplicationContext(), Main.class);
            startActivity(intent);
            finish();
        }
    }
}
