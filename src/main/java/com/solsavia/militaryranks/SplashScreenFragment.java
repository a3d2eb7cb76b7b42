/*
 * Shows a loading screen while a background task rebuilds the local rank database from XML. It
 * tries a network copy first and falls back to a copy bundled in the assets. onCreate takes the
 * shared DatabaseHandler from the application and retains the fragment, onActivityCreated starts
 * FetchMilitaryRanksData on a fresh start only, and the task pushes the parser's progress text
 * into mLoadingText. The preference "data_loaded" is false while loading or after a cancel and
 * true once the task finishes. When the load finishes, the hosting SplashScreen activity is asked
 * to show its ad.
 */
package com.solsavia.militaryranks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavia.militaryranks.data.Country;
import com.solsavia.militaryranks.data.CountryParser;
import com.solsavia.militaryranks.data.DatabaseHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SplashScreenFragment extends Fragment
{
   private static final String TAG = SplashScreenFragment.class.getSimpleName();
   
   private DatabaseHandler mDatabase;
   
   /**
    * Set true in onPreExecute and false in onPostExecute; stopLoading reads it to decide whether
    * there is a task to cancel, and a cancel does not reset it.
    */
   private boolean mLoading;
   
   /**
    * Assigned only when onActivityCreated starts a load; the retained instance keeps the reference
    * across activity recreation.
    */
   private FetchMilitaryRanksData mThread;
   
   private TextView mLoadingText;
   
   public SplashScreenFragment() {}
   
   /**
    * Attaches an empty arguments bundle; nothing in this class reads it.
    */
   public static SplashScreenFragment newInstance()
   {
      SplashScreenFragment f = new SplashScreenFragment();

      Bundle args = new Bundle();
      f.setArguments(args);

      return f;
   }
   
   /**
    * cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
    * onPostExecute, so data_loaded is never set to true for that run.
    */
   public void stopLoading()
   {
      if ( mLoading )
      {
         mThread.cancel(true);
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.splash_screen, null);
      
      mLoadingText = (TextView) v.findViewById(R.id.loading_text);
      
      return v;
   }
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      // A null bundle means a fresh start. On recreation the retained fragment's task is already
      // running, and starting another would clear the tables a second time.
      if ( savedInstanceState == null )
      {
         mThread = new FetchMilitaryRanksData();
         mThread.execute();
      }
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Must be set before the task starts, because doInBackground and the parser both use
      // mDatabase.
      mDatabase = ((MilitaryRanks) getActivity().getApplication()).getDatabase();

      // Keeps this fragment, with mThread and mDatabase, alive across configuration changes so the
      // task's UI callbacks reach the same instance.
      setRetainInstance(true);
   }
   

   /**
    * Clears and refills the database on a worker thread. As the parser's callback it receives
    * progress strings on that thread and forwards them through publishProgress, so the text is set
    * on the UI thread.
    */
   private class FetchMilitaryRanksData extends AsyncTask<Void, String, ArrayList<Country>> implements CountryParser.RankLoadingCallback
   {
      @Override
      protected void onPreExecute()
      {
         mLoading = true;
         // Both keys are written in one commit: data_loaded false marks the database as incomplete
         // until onPostExecute, and country_index goes back to 0.
         SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
         prefs.putBoolean("data_loaded", false);
         prefs.putInt("country_index", 0).commit();
      }

      @Override
      protected ArrayList<Country> doInBackground(Void... params)
      {
         // The tables are emptied here before parsing starts, so they are empty even if no parse
         // ever reaches startDocument.
         if( !mDatabase.isOpen() )
         {
            mDatabase.open();
         }
         mDatabase.deleteAllTables();
         parseRankData();
         mDatabase.close();
         // onPostExecute does not use the result; it reads only the preferences.
         return null;
      }

      /**
       * Removes the app's internal files directory, including the directory itself, and swallows
       * any exception; it needs an attached activity.
       */
      public void deleteAllAppFiles()
      {
         try
         {
            File dir = getActivity().getFilesDir();
            if ( dir != null && dir.isDirectory() )
            {
               deleteDir(dir);
            }

         }
         // ignore that there is no directory available
         catch ( Exception e )
         {}

      }

      /**
       * Deletes depth first because File.delete removes only empty directories. A plain file skips
       * the loop and is deleted directly. The first child that fails stops the walk and returns
       * false, leaving the remaining entries in place.
       */
      public boolean deleteDir(File dir)
      {
         if ( dir != null && dir.isDirectory() )
         {
            String[] children = dir.list();
            for ( int i = 0; i < children.length; i++ )
            {
               boolean success = deleteDir(new File(dir, children[i]));
               if ( !success )
               {
                  return false;
               }
            }
         }

         // The directory is now empty so delete it
         return dir.delete();
      }

      @Override
      protected void onPostExecute(ArrayList<Country> result)
      {
         mLoading = false;
         
         // Marks the data as complete; the cast on the next line requires the host activity to be
         // a SplashScreen.
         PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("data_loaded", true).commit();
         ((SplashScreen) getActivity()).showAd();
      }

      /**
       * AsyncTask overload that runs on the UI thread with the values given to publishProgress;
       * only the first value is shown.
       */
      @Override
      public void onProgressUpdate(String... values)
      {
         mLoadingText.setText(values[0]);
      }
      
      /**
       * Returns true when one of the two sources parses and its stream closes. A failure at any
       * point in the remote attempt, including a missing network, sends control to the asset copy.
       */
      public boolean parseRankData()
      {
         boolean results = false;
         InputStream in = null;
         try
         {
            if( !MilitaryRanks.isNetworkAvailable( getActivity() ) )
            {
               // Thrown only to jump into the catch below, so the bundled asset is used when there
               // is no network.
               throw new Exception();
            }
            URL url = new URL("http://ranks-data.example/mad/android/military_ranks/countries/country_reference_2.0.xml");
            in = new BufferedInputStream(url.openStream());
            
            CountryParser parser = new CountryParser(getActivity(), mDatabase, this);
            Xml.parse(in, Xml.Encoding.UTF_8, parser);
            
         }
         catch ( Exception pce)
         {
            // close the network stream, if one was opened, before the fallback replaces it
            try
            {
               if ( in != null ) in.close();
            }
            catch ( Exception e )
            {}
            // fall back to the copy bundled in the assets
            try
            { 
               in = new BufferedInputStream( getActivity().getAssets().open("country_reference.xml") );
               
               // A fresh parser starts with cleared nesting flags, and its startDocument empties
               // the tables again, so rows inserted by a half-finished remote parse do not remain.
               CountryParser parser = new CountryParser(getActivity(), mDatabase, this);
               Xml.parse(in, Xml.Encoding.UTF_8, parser);
               
            }
            catch ( Exception e )
            {
               if( MilitaryRanks.DEBUG_LOGGING ){ Log.d(TAG, "", e); }
               // Returns false only when both the remote and the asset parse fail; doInBackground
               // ignores the result.
               return results;
            }
         }
         
         try
         {
            //close the stream
            in.close();
            
            //if we have got all the way here then we can return true.
            results = true;
         } 
         catch ( Exception e )
         {
            if ( MilitaryRanks.DEBUG_LOGGING ){ Log.d(TAG, "", e); }
         }
         
         return results;
      }

      @Override
      public void onProgressUpdate(String progress)
      {
         // Called by CountryParser on the worker thread; publishProgress passes the text on to the
         // UI-thread overload above.
         publishProgress(progress);
      }

      @Override
      protected void onCancelled()
      {
         // The splash may be gone by now; onPreExecute has already stored false in that case.
         if ( getActivity() != null )
         {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("data_loaded", false).commit();
         }
      }
   }
   
}
