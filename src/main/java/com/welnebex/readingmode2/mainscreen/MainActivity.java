/*
 * Hosts the main screen as a view driven by MainPresenter. onCreate only installs the toolbar and
 * hands control to the presenter, which then calls initViews, toggleState,
 * settingFragmentTransaction, showAd and hideAd. initViews has to run before the others because it
 * finds every view, builds the two status scenes, and wires the drawer, the rate/share card and
 * the fonts. The status container in the app bar switches between an active and an inactive scene
 * with a transition, and its clicks go back to the presenter. Drawer items either open donations
 * or switch the profile whose settings fragment fills the container.
 */
package com.welnebex.readingmode2.mainscreen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import com.google.android.material.navigation.NavigationView;
import androidx.fragment.app.FragmentManager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.transition.Scene;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.welnebex.readingmode2.R;
import com.welnebex.readingmode2.donate.DonateActivity;
import com.welnebex.readingmode2.utils.DateUtil;
import com.welnebex.readingmode2.utils.StaticStrings;

/**
 * Holds the Navigation Drawer(to change profile), lists all the available setting options
 * and the Appbar(that has the FAB to toggle the reading mode on/off)
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    private NavigationView mNavigationView;
    /**
     * Holds the last status shown by toggleState. It starts false, so the first call needs force
     * to apply the inactive scene at all.
     */
    private boolean mCurrentState = false;
    private ImageButton mToggleButton;
    private TextView mTitleTextView;
    private FrameLayout mAppbarStatusContainer;

    /**
     * Both scenes use mAppbarStatusContainer as their root, so entering one replaces the
     * container's children with that scene's layout.
     */
    Scene mActiveStatusScene;
    Scene mInactiveStatusScene;

    MainPresenter mMainPresenter;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The built-in title is hidden because the app bar has its own title view, which setFonts
        // styles.
        actionBar.setDisplayShowTitleEnabled(false);
        // The presenter's init calls back into initViews and the other view methods, so it must
        // come after setContentView and the toolbar setup.
        mMainPresenter = new MainPresenter(this);
        mMainPresenter.init(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the presenter's permission checks repeat
        // whenever the screen returns to the front.
        mMainPresenter.viewResumed();
    }

    @Override
    protected void onDestroy() {
        // The presenter unregisters its receiver and disposes the billing helper before the
        // activity is torn down.
        mMainPresenter.viewDestroyed();
        super.onDestroy();
    }

    /**
     * mTitleTextView must already be found, which is why this is called at the end of initViews.
     */
    private void setFonts() {
        AssetManager am = getAssets();
        Typeface typeface = Typeface.createFromAsset(am, "fonts/Pacifico.ttf");
        mTitleTextView.setTypeface(typeface);
    }

    /**
     * Setup Navigation drawer
     */
    private void setUpNavigationDrawer(String activeProfileKey) {
        // mNavigationView, mDrawerLayout and mToolbar must already be assigned; initViews sets
        // them before calling this method.
        mNavigationView.setNavigationItemSelectedListener(this);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolbar, R.string.openDrawer, R.string.closeDrawer) {
        };
        mDrawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        drawerToggle.syncState();
        Menu navigationMenu = mNavigationView.getMenu();
        // The profile list is the submenu of the second top-level item, and its item titles double
        // as profile keys. The active profile is therefore found by comparing titles: a title
        // equal to the stored key is checked, and if no title matches, nothing is checked.
        Menu profilesListMenu = navigationMenu.getItem(1).getSubMenu();
        for (int i = 0; i < profilesListMenu.size(); i++) {
            MenuItem currentItem = profilesListMenu.getItem(i);
            if (currentItem.getTitle().equals(activeProfileKey)) {
                mNavigationView.setCheckedItem(currentItem.getItemId());
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The donate item only opens DonateActivity and is never checked. Every other item is
        // treated as a profile, and its title is passed on as the profile key.
        if (item.getItemId() == R.id.donateItem) {
            startActivity(new Intent(this, DonateActivity.class));
        } else {
            mNavigationView.setCheckedItem(item.getItemId());
            String thisTitle = item.getTitle().toString();
            mMainPresenter.profileChangedFromNavigationPanel(thisTitle);
        }
        // Returning false keeps NavigationView from marking the item itself; profile items were
        // already checked explicitly above.
        return false;
    }

    /**
     * Switches the scene only when state differs from the last one shown, unless force is set. For
     * example, a broadcast reporting active while the active scene is showing does nothing. init
     * passes force so that the inactive scene is applied even though both values start false.
     */
    public void toggleState(boolean state, boolean force) {
        if (mCurrentState != state || force) {
            mCurrentState = state;
            if (state) {
                TransitionManager.go(mActiveStatusScene,
                        TransitionInflater.from(this).inflateTransition(R.transition.scene_enter_transition));
                // Lifts the status container to 40 when entering the active state; the inactive
                // branch leaves it there.
                mAppbarStatusContainer.animate().translationZ(40).start();
            } else {
                TransitionManager.go(mInactiveStatusScene,
                        TransitionInflater.from(this).inflateTransition(R.transition.scene_enter_transition));
            }
        }
    }

    /**
     * Must run before toggleState and showAd, which use the scenes and mAdView assigned here. The
     * drawer fields are assigned before setUpNavigationDrawer reads them.
     */
    public void initViews(String activeProfileKey) {
        mTitleTextView = findViewById(R.id.appbarTitleText);
        mToggleButton = findViewById(R.id.appbarToggleButton);
        mToolbar = findViewById(R.id.toolbar);
        mNavigationView = findViewById(R.id.navigation_view);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        setUpNavigationDrawer(activeProfileKey);

        mAppbarStatusContainer = findViewById(R.id.appbarStatusContainer);
        // A tap anywhere on the status container goes to the presenter, which starts or stops the
        // service.
        mAppbarStatusContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainPresenter.toggleFabClicked();
            }
        });

        // Scene.getSceneForLayout caches one scene per root and layout, so repeated calls return
        // the same scene objects.
        mActiveStatusScene = Scene.getSceneForLayout(mAppbarStatusContainer, R.layout.scene_status_active, this);
        mInactiveStatusScene = Scene.getSceneForLayout(mAppbarStatusContainer, R.layout.scene_status_inactive, this);
        // The font is loaded once and captured by both enter actions, instead of reading the asset
        // on every transition.
        final Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/roboto-mono-regular.ttf");
        // Entering a scene inflates a fresh status text view, so the font must be set again on
        // each enter. findViewById returns the view from the scene just entered.
        mActiveStatusScene.setEnterAction(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.appbarStatusText)).setTypeface(mediumTypeface);
            }
        });
        mInactiveStatusScene.setEnterAction(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.appbarStatusText)).setTypeface(mediumTypeface);
            }
        });

        // The rate/share card reads days since first launch, a date the presenter saves before
        // calling initViews.
        setSpecialActionDialog();
        setFonts();
        // mAdView stays empty until showAd loads a request into it.
        mAdView = findViewById(R.id.adView);
    }

    /**
     * Returns before initializing the ads SDK while fewer than 5 days have passed since first
     * launch, so banners load only from day 5 on. The container becomes visible only once an ad
     * loads and is hidden if loading fails. The close button reports to the presenter rather than
     * hiding the banner directly.
     */
    public void showAd() {

        if (DateUtil.getDaysSinceFirstLaunch(this) < 5) return;

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                findViewById(R.id.adViewContainer).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.adViewCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainPresenter.adCloseClicked();
            }
        });
    }

    public void hideAd() {
        findViewById(R.id.adViewContainer).setVisibility(View.GONE);
    }

    /**
     * After more than three days since first launch, shows a card asking the user to rate the app,
     * or to share it once they have rated. Because && binds tighter than ||, the rate card appears
     * while the close count is at most 2, and the share card while it is below 2. For example, on
     * day 4 with two closes, an unrated user sees the rate card and a rated user sees nothing.
     */
    private void setSpecialActionDialog() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int closeCnt = pref.getInt(StaticStrings.PREF_SPL_ACTION_CLOSED_COUNT, 0);
        boolean hasUserRated = pref.getBoolean(StaticStrings.PREF_HAS_USER_RATED, false);
        int daysDiff = DateUtil.getDaysSinceFirstLaunch(this);

        boolean shouldShow = daysDiff > 3 &&
                (closeCnt <= 2 && !hasUserRated || closeCnt < 2 && hasUserRated);


        if (shouldShow) {
            RelativeLayout contentView = findViewById(R.id.splActionsContainer);
            ImageView iconView = findViewById(R.id.splActionIcon);
            TextView descView = findViewById(R.id.splActionDesc);
            Button shareView = findViewById(R.id.splActionBtn);

            Drawable icon;
            String description;
            String buttonText;
            if (!hasUserRated) {
                icon = getDrawable(R.drawable.ic_smiling_face);
                description = getString(R.string.spl_action_rate_desc);
                buttonText = getString(R.string.rate_us);
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Marking the user as rated switches later launches to the share card, and
                        // resetting the count to 0 gives that card its own allowance of closes.
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                .edit()
                                .putBoolean(StaticStrings.PREF_HAS_USER_RATED, true)
                                .putInt(StaticStrings.PREF_SPL_ACTION_CLOSED_COUNT, 0)
                                .apply();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.welnebex.readingmode2"));
                        startActivity(intent);
                    }
                });
            } else {
                icon = getDrawable(R.drawable.ic_share_colorful);
                description = getString(R.string.spl_action_share_desc);
                buttonText = getString(R.string.share);
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this great tool for your phone!");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check out the awesome app Reading Mode, " +
                                "comes handy while Reading.\n" +
                                "https://play.google.com/store/apps/details?id=com.welnebex.readingmode2");
                        // The chooser asks the user to pick a target app each time instead of
                        // using a default.
                        startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    }
                });
            }

            iconView.setImageDrawable(icon);
            descView.setText(description);
            shareView.setText(buttonText);
            contentView.setVisibility(View.VISIBLE);

            View closeButton = contentView.findViewById(R.id.close_spl_action_btn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    contentView.setVisibility(View.GONE);
                    // The stored count is one more than the value read when the card was set up,
                    // and it is checked against the limits above on later launches.
                    pref.edit()
                            .putInt(StaticStrings.PREF_SPL_ACTION_CLOSED_COUNT, closeCnt + 1)
                            .apply();
                }
            });
        }
    }

    /**
     * Replaces whatever is in the container with a settings fragment bound to the profile's
     * preference file. The presenter calls this on a fresh start and on every profile change.
     */
    public void settingFragmentTransaction(String profileKey) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.container, SettingsFragment.newInstance(profileKey))
                .commit();
    }
}
