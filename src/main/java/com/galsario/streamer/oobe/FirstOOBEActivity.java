/*
 * Runs a two-page first-start setup: a welcome page and a terms page in a ViewPager, with a row of
 * dot indicators that follows the current page. onCreate builds the adapter and attaches
 * IndicatorPageListener to the pager, then builds the indicators. The indicator count comes from
 * the adapter's getCount, so the adapter must exist before populateIndicators runs. Page changes
 * call highlightIndicator, and Back steps one page left. The terms page stores the tracking choice
 * from its check box, and its second button clears the first-run flag and opens the home activity;
 * either button ends this activity.
 */
package com.galsario.streamer.oobe;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.ui.DefaultUiProvider;
import com.galsario.streamer.wavelink.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstOOBEActivity extends AppCompatActivity {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Streamer");

    private static final boolean DEBUG = true;
    private static final boolean TRACE = false;

    private ViewPager viewPager;
    private IndicatorPageListener pageListener;
    private OobePagerAdapter pagerAdapter;

    private LinearLayout indicatorLayout;
    /**
     * One view per pager page, in page order, so index i is the indicator for page i.
     */
    private List<View> indicatorViews = new ArrayList<>();

    private void populateIndicators() {
        // Clearing both the list and the layout first keeps them in step if this is called again.
        indicatorViews.clear();
        indicatorLayout.removeAllViews();

        LinearLayout.LayoutParams vLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        vLP.leftMargin = 2;
        vLP.rightMargin = 2;
        vLP.gravity = Gravity.CENTER;

        for (int i=0; i<pagerAdapter.getCount(); i++) {
            ImageView img = new ImageView(this);
            img.setImageResource(R.drawable.oobe_indicator_selector);
            indicatorViews.add(img);
            indicatorLayout.addView(img, vLP);
        }

        // getCount returns 2, so the row is shown; a single page or none would hide it.
        indicatorLayout.setVisibility(pagerAdapter.getCount()<2 ? View.GONE : View.VISIBLE);

        /*
         * Highlight default selected indicator.
         */
        highlightIndicator(0);
    }

    /**
     * Disables every indicator, then enables only the one at `which`, so at most one is enabled.
     * An index outside the list is logged and leaves all of them disabled.
     */
    private void highlightIndicator(int which) {
        for (View v : indicatorViews) {
            v.setEnabled(false);
        }

        try {
            View view = indicatorViews.get(which);
            view.setEnabled(true);
        } catch (IndexOutOfBoundsException e) {
            LOG.error("Find indicator failed", e);
        }
    }

    /**
     * A FragmentPagerAdapter keeps the fragments it creates in the FragmentManager and calls
     * getItem only for a position that has no fragment yet.
     */
    private class OobePagerAdapter extends FragmentPagerAdapter {

        public OobePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0: {
                    fragment = new WelcomeFragment();
                    break;
                }

                case 1: {
                    fragment = new TermsFragment();
                    break;
                }

                // Positions other than 0 and 1 give null; getCount keeps the pager to positions 0
                // and 1.
                default: {
                    break;
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Also sets how many indicators populateIndicators builds.
            return 2;
        }
    }

    private class IndicatorPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageSelected(int position) {
            // The selected page index is also the index of its indicator.
            highlightIndicator(position);
        }

    }

    /**
     * Welcome page: puts the app name, wrapped in font markup, into the title and content strings
     * and renders them with Html.fromHtml.
     */
    public static class WelcomeFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_oobe_1st, container, false);

            // The app name is passed as a format argument, so it appears only where oobe_1st_title
            // has a placeholder; the markup shows it in bold black.
            final Spanned title = Html.fromHtml(getString(R.string.oobe_1st_title,
                            "<font color='#000000'><b>" + getString(R.string.app_name) + "</b></font>"));

            // Same for the content string, this time bold italic in another colour.
            final Spanned content = Html.fromHtml(getString(R.string.oobe_1st_content,
                            "<font color='#74706A'><b><i>" + getString(R.string.app_name) + "</i></b></font>"));

            ((TextView)rootView.findViewById(R.id.oobe_1st_title)).setText(title);
            ((TextView)rootView.findViewById(R.id.oobe_1st_content)).setText(content);
            return rootView;
        }
    }

    /**
     * Terms page: shows the terms text from assets, a tracking check box and two buttons.
     */
    public static class TermsFragment extends Fragment {
        private StreamerPreferences prefs;

        /**
         * Shared by both buttons. Both finish the host activity, but only button2 first starts the
         * home screen.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.getId() == R.id.oobe_button2) {
                    // Only the second button clears the first-start flag.
                    prefs.setFirstRun(false);

                    try {
                        // Same choice as the splash screen: the preferred activity, else the
                        // default one.
                        Class<?> activityClass = DefaultUiProvider.getInstance().getPreferredActivity();
                        if (activityClass == null) {
                            activityClass = DefaultUiProvider.getInstance().getDefaultActivity();
                        }

                        final Intent home = new Intent(getActivity(), activityClass);
                        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(home);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs for either button. With button1 the setup closes and the first-run flag is
                // left unchanged.
                getActivity().finish();
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            prefs = ((StreamerApp) getActivity().getApplication()).getPreferences();

            View rootView = inflater.inflate(R.layout.fragment_oobe_2nd, container, false);
            rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            WebView webView = (WebView)rootView.findViewById(R.id.oobe_webview);
            // Transparent, so the layout's background shows behind the text.
            webView.setBackgroundColor(0x00000000);
            webView.loadUrl("file:///android_asset/terms_of_use.txt");

            CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.oobe_checkbox);
            // Set before the listener is attached, so this default is not written to prefs;
            // tracking is stored only when the user toggles the box.
            checkBox.setChecked(true);
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.setTracking(isChecked);
                }
            });

            rootView.findViewById(R.id.oobe_button1).setOnClickListener(clickListener);
            rootView.findViewById(R.id.oobe_button2).setOnClickListener(clickListener);
            return rootView;
        }

        @Override
        public void onStart() {
            super.onStart();

            // getView is non-null here because onCreateView returned a view; focus starts on
            // button2 for key or D-pad navigation.
            View button2 = getView().findViewById(R.id.oobe_button2);
            button2.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // Go back one page; leave only from the first page.
        int index = viewPager.getCurrentItem();
        if (index == 0) {
            super.onBackPressed();
        } else {
            // From page 1, Back shows page 0, and the next Back leaves.
            viewPager.setCurrentItem(index-1);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oobe);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // The bar gets its logo setup and is then hidden, so the setup pages show no action bar.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.actionbar_logo);
            actionBar.hide();
        }

        pageListener = new IndicatorPageListener();
        pagerAdapter = new OobePagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.oobe_view_pager);
        viewPager.setAdapter(pagerAdapter);
        // The listener reacts only to later page changes; the first highlight comes from
        // populateIndicators.
        viewPager.setOnPageChangeListener(pageListener);

        indicatorLayout = (LinearLayout) findViewById(R.id.oobe_indicator_layout);
        // Needs pagerAdapter set and indicatorLayout found, which the lines above do.
        populateIndicators();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
