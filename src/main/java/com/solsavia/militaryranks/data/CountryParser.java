/*
 * SAX handler that turns a CountryList XML document into database rows. Each Country, Branch and
 * MilitaryRank start tag builds an object from its attributes, and the matching end tag inserts
 * it. The nesting flags mean a Branch counts only inside a Country inside CountryList, and a rank
 * only inside such a Branch; other elements are ignored. startDocument opens the database and
 * clears it, and endDocument closes it, so one full parse replaces all stored data.
 */
package com.solsavia.militaryranks.data;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CountryParser extends DefaultHandler
{
   private static final String TAG = CountryParser.class.getSimpleName();

   /**
    * These nesting flags are set by start tags and cleared by end tags, and they gate which
    * elements are handled.
    */
   private boolean inCountries = false;

   private boolean inCountry = false;

   private boolean inBranch = false;

   private boolean inRank = false;

   public interface RankLoadingCallback
   {
      void onProgressUpdate(String progress);
   }

   /**
    * May be null, in which case no progress is reported.
    */
   private RankLoadingCallback mRankLoadingCallback;

   /**
    * These are the objects being built; a child element reads its parent's fields from them, and
    * the nesting checks ensure those parents exist.
    */
   private Branch currentBranch;

   private Country currentCountry;

   private MilitaryRank currentRank;
   
   private DatabaseHandler mDatabase;

   public CountryParser(Context context, DatabaseHandler database, RankLoadingCallback listener)
   {
      mRankLoadingCallback = listener;
      mDatabase = database;
   }

   @Override
   public void startDocument() throws SAXException
   {
      if( !mDatabase.isOpen() )
      {
         mDatabase.open();
      }
      // Because the tables are cleared here, a second parse after a failed attempt starts from
      // empty tables.
      mDatabase.deleteAllTables();
   }

   @Override
   public void endDocument() throws SAXException
   {
      mDatabase.close();
   }

   @Override
   public void startElement(String uri, String localName, String name, Attributes attributes)
         throws SAXException
   {
      if ( localName.equals("CountryList") )
      {
         inCountries = true;
      }
      else if ( localName.equals("Country") && inCountries )
      {
         inCountry = true;
         currentCountry = new Country();
         currentCountry.title = attributes.getValue("name");
         currentCountry.armnedForces = attributes.getValue("armnedForces");
         currentCountry.flaglink = attributes.getValue("iconpath");
         currentCountry.sealLink = attributes.getValue("sealpath");
         currentCountry.bannerLink = attributes.getValue("bannerpath");
         // parseInt throws NumberFormatException when code is missing or not numeric, and that
         // aborts the whole Xml.parse call.
         currentCountry.countryCode = Integer.parseInt(attributes.getValue("code"));
      }
      else if ( localName.equals("Branch") && inCountries && inCountry )
      {
         inBranch = true;
         currentBranch = new Branch();
         currentBranch.title = attributes.getValue("name");
         currentBranch.subtitle = attributes.getValue("nickname");
         currentBranch.iconpath = attributes.getValue("iconpath");
         currentBranch.departmentCode = Integer.parseInt(attributes.getValue("code"));
         currentBranch.moreInfo = attributes.getValue("moreInfo");

         // The parent's code is copied so the department row can be tied to its country;
         // getAllAppData uses it as a list position.
         currentBranch.countryCode = currentCountry.countryCode;
      }
      else if ( localName.equals("MilitaryRank") && inBranch && inCountries && inCountry )
      {
         inRank = true;
         currentRank = new MilitaryRank();

         currentRank.abbre = attributes.getValue("abbre");
         currentRank.description = attributes.getValue("description");
         currentRank.iconpath = attributes.getValue("iconpath");
         currentRank.natocode = attributes.getValue("natocode");
         currentRank.paygrade = attributes.getValue("paygrade");
         currentRank.paypermonth = attributes.getValue("paypermonth");
         currentRank.section = attributes.getValue("section");
         currentRank.title = attributes.getValue("title");
         currentRank.moreInfo = attributes.getValue("moreInfo");

         // Parent values are copied onto each rank so a ranks row holds its country and branch
         // details without a join.
         currentRank.branch = currentBranch.title;
         currentRank.branchLogo = currentBranch.iconpath;
         currentRank.country = currentCountry.title;
         currentRank.branchsub = currentBranch.subtitle;
         currentRank.departmentCode = currentBranch.departmentCode;
         currentRank.countryCode = currentCountry.countryCode;

         if ( mRankLoadingCallback != null )
         {
            // For a rank titled Z in branch Y of country X the message is "Saving X: Y - Z"; it is
            // sent on the parsing thread.
            mRankLoadingCallback.onProgressUpdate("Saving " + currentCountry.title + ": "
                  + currentBranch.title + " - " + currentRank.title);
         }
      }
   }

   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException
   {
      if ( localName.equals("CountryList") )
      {
         inCountries = false;
      }
      else if ( localName.equals("Country") && inCountries )
      {
         inCountry = false;
         // A country is inserted at its end tag, after all of its branches and ranks, but country
         // rows still follow document order among themselves.
         mDatabase.addCountry(currentCountry);
         currentCountry = null;
      }
      else if ( localName.equals("Branch") && inCountries && inCountry )
      {
         inBranch = false;
         mDatabase.addDepartment(currentBranch);
         // Cleared so the next Branch start tag builds a fresh object.
         currentBranch = null;
      }
      else if ( localName.equals("MilitaryRank") && inBranch && inCountries && inCountry )
      {
         inRank = false;
         mDatabase.addRank(currentRank);
         currentRank = null;
      }
   }

   @Override
   public void characters(char[] ch, int start, int length) throws SAXException
   {
      String chars = (new String(ch, start, length));
      chars.trim();
   }
}
