package com.renneza.cglibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The four intro pages Firstlaunch pages through (positions 0 to 3), each a title and a text.
 */
public class IntroPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TITLES = {
            R.string.intro_title_1, R.string.intro_title_2, R.string.intro_title_3, R.string.intro_title_4
    };
    private static final int[] TEXTS = {
            R.string.intro_text_1, R.string.intro_text_2, R.string.intro_text_3, R.string.intro_text_4
    };

    public IntroPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return IntroPage.newInstance(TITLES[position], TEXTS[position]);
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    /**
     * One intro page. Title and text are passed as string ids in the arguments, so the page is
     * rebuilt the same way after a restore.
     */
    public static class IntroPage extends Fragment {

        static IntroPage newInstance(int title, int text) {
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("text", text);
            IntroPage page = new IntroPage();
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_intro_page, container, false);
            ((TextView) view.findViewById(R.id.intro_title)).setText(getArguments().getInt("title"));
            ((TextView) view.findViewById(R.id.intro_text)).setText(getArguments().getInt("text"));
            return view;
        }
    }
}
