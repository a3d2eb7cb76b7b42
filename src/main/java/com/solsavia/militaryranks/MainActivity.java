/*
 * Runs the main screen: a country list fragment, a branch grid fragment, an action bar search box,
 * an optional navigation drawer and an ad banner. On a fresh start a background task reads every
 * country from the database while a loading view shows, and refresh then swaps in the content or
 * an error view. The loaded list and the search box state go into the saved instance state, so
 * recreation restores them without another query. Menu items open settings, help, about, the
 * in-app market and the pay scale screen. A submitted search opens a search screen for the country
 * the country fragment reports.
 */
package com.solsavia.militaryranks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavia.aboutlib.AboutFragmentActivity;
import com.solsavia.helplib.HelpFragmentActivity;
import com.solsavia.militaryranks.data.Country;
import com.solsavia.militaryranks.data.DatabaseHandler;
import com.solsavia.militaryranks.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.militaryranks.settings.Settings;
import com.google.android.gms.ads.AdView;
import com.tjeannin.apprate.AppRate;

import java.util.ArrayList;

public class MainActivity extends ActionBarActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code used both when starting the settings screen and in onActivityResult, where it
     * marks the moment to stop listening for preference changes.
     */
    private static final int SETTINGS_RESULT = 10;

    /**
     * Listens only while the settings screen is open: it is registered just before that screen
     * starts and unregistered when its result returns. Any of the five ad-targeting keys
     * re-initialises the banner, and the debug key updates the global logging flag.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("advertisement")
                    || key.equals("advertisement_birthday")
                    || key.equals("advertisement_gender")
                    || key.equals("use_advertisement_birthday")
                    || key.equals("use_advertisement_gender")) {
                // The banner is looked up in onCreate and is null when the layout has no adView,
                // so the re-initialisation is skipped then.
                if (mAdView != null) {
                    MilitaryRanks.initAds(mAdView, MainActivity.this);
                }
            } else if (key.equals("debug")) {
                MilitaryRanks.DEBUG_LOGGING = sharedPreferences.getBoolean("debug", false);
            }
        }
    };

    private LinearLayout mErrorLayout;
    private LinearLayout mLoadingLayout;
    private LinearLayout mContentLayout;
    private TextView mErrorText;
    private ImageView mErrorImage;
    private DepartmentFragment mDepartmentFragment;
    private CountryFragment mCountryFragment;
    private boolean mSearchWorkaround;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private DatabaseHandler mDatabase;
    /**
     * Countries loaded from the database; null until the load task finishes or saved state
     * restores it, and a null or empty list makes refresh show the error view.
     */
    private ArrayList<Country> mData;
    private AdView mAdView;
    /**
     * Pay-scale menu item; it stays null until onCreateOptionsMenu runs, which is why each place
     * that toggles it checks for null first.
     */
    private MenuItem mPayTable;
    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_fragment_activity);

        // The database handler comes from the application object and is shared; the load task
        // opens and closes it around its single read.
        mDatabase = ((MilitaryRanks) getApplication()).getDatabase();
        mErrorLayout = (LinearLayout) findViewById(R.id.error_container);
        mContentLayout = (LinearLayout) findViewById(R.id.content_container);
        mLoadingLayout = (LinearLayout) findViewById(R.id.loading_container);
        mErrorText = (TextView) findViewById(R.id.error_text);
        mErrorImage = (ImageView) findViewById(R.id.error_image);

        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Only layouts that declare drawer_layout have a drawer; without one mDrawerToggle stays
        // null, and every use of the toggle in this class is guarded for that.
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerListener(new DrawerListener());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mDrawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.START);
    
            mDrawerToggle =
                new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                        R.string.drawer_open, R.string.drawer_close);
        }

        // Must run before the saved-state branch below, which calls setIconified on the search
        // view created here.
        initActionLayout(savedInstanceState);

        mAdView = (AdView) findViewById(R.id.adView);
        MilitaryRanks.initAds(mAdView, this);

        // Three paths: a fresh start loads from the database; a restore with saved data reuses it
        // and redraws at once; a restore without data, as when the first load had not finished,
        // queries again.
        if (savedInstanceState != null) {
            mData = savedInstanceState.getParcelableArrayList("data");
            if (mData == null) {
                new GetAllData().execute();
            } else {
                mSearchWorkaround = false;
                mSearchView.setIconified(savedInstanceState.getBoolean("search"));
              
                refresh();
            }
        } else {
            new GetAllData().execute();
        }
    }

    /**
     * Shows the branches of the country at this position in mData, replacing the content fragment
     * with a fade, and shows the pay-scale item only for position 0. Unlike the transaction in
     * refresh, this one adds no "acronym" tag.
     */
    public void setCurrentCountry(int country) {
        mDepartmentFragment = DepartmentFragment.newInstance(mData.get(country).branches);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.content_frame, mDepartmentFragment).commit();

        if (mPayTable != null) {
            mPayTable.setVisible(country == 0);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    public void initActionLayout(Bundle savedInstanceState) {
        // Built on the action bar's themed context so the box matches the bar. Query submissions
        // and close events come back to this activity, and the box starts collapsed to an icon.
        mSearchView = new SearchView(getSupportActionBar().getThemedContext());
        mSearchView.setQueryHint(getString(R.string.search_for_ranks));
        // listen for query
        mSearchView.setOnQueryTextListener(this);
        // listen for user clicks (not needed)
        mSearchView.setOnSearchClickListener(this);
        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnCloseListener(this);

        // Getting LayoutInflater object to inflate custom view
        LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.text_count_layout, null);
        layout.addView(mSearchView);

        // Setting layout parameters
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // The layout holding the search box becomes the action bar's custom view, placed at the
        // right edge and centred vertically.
        getSupportActionBar().setCustomView(layout, lp);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save all the data packages
        outState.putParcelableArrayList("data", mData);
        // Saved so onCreate can put the box back in the same expanded or collapsed state after
        // recreation.
        outState.putBoolean("search", mSearchView.isIconified());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        mPayTable = menu.findItem(R.id.action_pay_scale );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The item shows only when the saved country_index is 0, the same rule setCurrentCountry
        // applies when the country changes.
        mPayTable.setVisible(prefs.getInt("country_index", 0) == 0);

        return super.onCreateOptionsMenu(menu);
    }
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the home button, to open or close the drawer;
        // it is skipped when there is no drawer.
        if ((mDrawerToggle != null) && mDrawerToggle.onOptionsItemSelected(item)) {
           return true;
        }
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // refreshAppContent starts the splash screen and closes this activity, so the data
                // is loaded again from scratch.
                refreshAppContent();
                finish();
                break;
            case R.id.action_pay_scale:
                Intent intent = new Intent(this, PayScaleActivity.class);
                startActivity(intent);
                break;
            case R.id.action_settings:
                // Registered just before opening settings so that ad and debug preference edits
                // take effect while this activity is still in the background.
                PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
                startActivityForResult(new Intent(this, Settings.class), SETTINGS_RESULT);
                break;
            case R.id.action_in_app_market:
                Intent marketActivity = new Intent(this, InAppMarketFragmentActivity.class);
                startActivity(marketActivity);

                break;
            case R.id.action_about:
                // Call about activity
                Intent aboutIntent = new Intent(this, AboutFragmentActivity.class);
                aboutIntent.putExtra("debug", MilitaryRanks.DEBUG_LOGGING);
                aboutIntent.putExtra("server_data_path", "http://data.example/mad/android/military_ranks");
                aboutIntent.putExtra("theme_color", getResources().getColor(R.color.app_theme_color));
                aboutIntent.putExtra("app_name", getString(R.string.app_name));
                aboutIntent.putExtra("download_icon", R.drawable.ic_download);
                aboutIntent.putExtra("email_icon", R.drawable.ic_email);
                aboutIntent.putExtra("web_icon", R.drawable.ic_website);
                aboutIntent.putExtra("menu_icon", R.drawable.ic_license_link);
                startActivity(aboutIntent);
                break;
            case R.id.action_help:
                // Call help activity
                Intent helpIntent = new Intent(this, HelpFragmentActivity.class);
                helpIntent.putExtra("debug", MilitaryRanks.DEBUG_LOGGING);
                helpIntent.putExtra("server_data_path", "http://data.example/mad/android/military_ranks");
                helpIntent.putExtra("theme_color", getResources().getColor(R.color.app_theme_color));
                helpIntent.putExtra("app_name", getString(R.string.app_name));

                ArrayList<String> content_names = new ArrayList<String>();
                ArrayList<String> titles_names = new ArrayList<String>();
                ArrayList<String> content_ids = new ArrayList<String>();
                // The isTablet boolean resource picks three tablet help pages or five phone pages.
                // The three lists are built in parallel, so entry i of each names the same page
                // and all three keep equal length.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    content_names.add("help_title_1");
                    content_names.add("help_title_2");
                    content_names.add("help_title_3");

                    titles_names.add(getString(R.string.help_tab_screen_1));
                    titles_names.add(getString(R.string.help_tab_screen_2));
                    titles_names.add(getString(R.string.help_tab_screen_3));

                    content_ids.add("help_tab_page_1.png");
                    content_ids.add("help_tab_page_2.png");
                    content_ids.add("help_tab_page_3.png");
                } else {
                    content_names.add("help_title_1");
                    content_names.add("help_title_2");
                    content_names.add("help_title_3");
                    content_names.add("help_title_4");
                    content_names.add("help_title_5");

                    titles_names.add(getString(R.string.help_phone_screen_1));
                    titles_names.add(getString(R.string.help_phone_screen_2));
                    titles_names.add(getString(R.string.help_phone_screen_3));
                    titles_names.add(getString(R.string.help_phone_screen_4));
                    titles_names.add(getString(R.string.help_phone_screen_5));

                    content_ids.add("help_phone_page_1.png");
                    content_ids.add("help_phone_page_2.png");
                    content_ids.add("help_phone_page_3.png");
                    content_ids.add("help_phone_page_4.png");
                    content_ids.add("help_phone_page_5.png");
                }
                helpIntent.putExtra("content_titles", content_names);
                helpIntent.putExtra("titles_titles", titles_names);
                helpIntent.putExtra("content_ids", content_ids);
                startActivity(helpIntent);
                break;
            case R.id.action_exit:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Each handled case that breaks out of the switch reports the item as consumed.
        return true;
    }

    /**
     * Passes control to the splash screen and closes this activity, so the next main screen starts
     * with a fresh load.
     */
    public void refreshAppContent() {
        Intent refresh = new Intent(this, SplashScreen.class);
        startActivity(refresh);
        finish();

    }

    @Override
    protected void onResume() {
        if (mAdView != null) {
            MilitaryRanks.resumeAd(mAdView);
        }
        // Google Play services availability is checked again each time the screen returns to the
        // foreground.
        MilitaryRanks.checkPlayServices(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            MilitaryRanks.pauseAd(mAdView);
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Sets up the rating prompt on every start: it appears only after at least 5 days and 4
        // launches, and not once the app has crashed.
        new AppRate(this)
                .setMinDaysUntilPrompt(5)
                .setMinLaunchesUntilPrompt(4)
                .setShowIfAppHasCrashed(false)
                .init();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            MilitaryRanks.endAd(mAdView);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_RESULT:
                // Returning from settings ends the listener registered when settings opened; other
                // request codes are ignored.
                PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView carry out its own collapse when closed.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // mCountryFragment is created by refresh whenever mData is non-empty, so this guard also
        // ensures the country lookup has a fragment to ask. Returning false lets the SearchView
        // also run its default handling.
        if (mData != null && !mData.isEmpty()) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("search_query", query);
            intent.putExtra("country", mCountryFragment.getCurrentCountry());
            startActivity(intent);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
		    // Brings the drawer indicator in line with the drawer's restored open or closed state
		    // once creation is finished.
		    mDrawerToggle.syncState();
		}
	}

    /**
     * Forwards every drawer event to the toggle so the action bar icon follows the drawer; each
     * method checks for a null toggle.
     */
    private class DrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(View drawerView) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerOpened(drawerView);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerClosed(drawerView);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerStateChanged(newState);
            }
        }
    };

    /**
     * Loads all country data off the main thread, then hands it to refresh on the main thread.
     */
    private class GetAllData extends AsyncTask<Void, Integer, ArrayList<Country>> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query starts: the content and error views are
            // hidden and the loading view is shown.
            mErrorLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Country> doInBackground(Void... data) {
            // Opens the database only when it is closed, and closes it after the single read
            // whatever the result.
            if (!mDatabase.isOpen()) { // just in case
                mDatabase.open();
            }
            ArrayList<Country> countries = mDatabase.getAllAppData();
            mDatabase.close();
            return countries;
        }

        @Override
        protected void onPostExecute(ArrayList<Country> result) {
            // The result may be null or empty, in which case refresh shows the error layout. A
            // result that arrives after a rotation destroyed this activity is dropped; the new
            // activity loads its own.
            if (getSupportFragmentManager().isDestroyed()) {
                return;
            }
            mData = result;
            refresh();
        }
    }

    /**
     * Switches between the content and error views according to mData. For content it always puts
     * a new country fragment into menu_frame. For the branch grid it reattaches a fragment still
     * held under the "acronym" tag, as after recreation, or else builds one for the saved
     * country_index.
     */
    public void refresh() {
        if (mData != null && !mData.isEmpty()) {
            mErrorLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);

            mCountryFragment = CountryFragment.newInstance(mData);
            // refresh can run from the load task's callback after the activity's state is saved,
            // when a plain commit would throw an IllegalStateException.
            getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mCountryFragment).commitAllowingStateLoss();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mDepartmentFragment = (DepartmentFragment) getSupportFragmentManager().findFragmentByTag("acronym");
            if (mDepartmentFragment == null) {
                // The saved country_index, default 0, must be a valid position in mData.
                mDepartmentFragment = DepartmentFragment.newInstance(mData.get(prefs.getInt("country_index", 0)).branches);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mDepartmentFragment, "acronym").commitAllowingStateLoss();
            } else {
                getSupportFragmentManager().beginTransaction().attach(mDepartmentFragment).commitAllowingStateLoss();
            }
        } else {
            if ((mData == null) || mData.isEmpty()) {
                // Shown for a null or empty result, replacing both the loading view and the
                // content with the error text and image.
                mErrorLayout.setVisibility(View.VISIBLE);
                mContentLayout.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.GONE);
                mErrorText.setText(getString(R.string.loading_ranks_error));
                mErrorImage.setImageResource(R.drawable.ic_error);

                // The menu may not be created yet
                if (mPayTable != null) {
                    mPayTable.setVisible(false);
                }
            }
        }
    }
}
