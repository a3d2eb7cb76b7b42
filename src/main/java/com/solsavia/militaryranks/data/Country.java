/*
 * Holds one country and its branches. It is filled by CountryParser from XML or by DatabaseHandler
 * from the countries table, then given branches by getAllAppData, and it can be passed as a
 * Parcelable. countryCode starts at -1 and the strings at empty, but parsing stores null for any
 * attribute that is missing.
 */
package com.solsavia.militaryranks.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Country implements Parcelable
{
   private final String TAG = Country.class.getSimpleName();
   
   
   public int countryCode = -1;
   
   public String title = "";
   
   public String armnedForces = "";
   
   public String flaglink = "";
   
   public String sealLink = "";
   
   public String bannerLink = "";
   
   public String translatedTitle = "";
   
   public String translatedArmnedForces = "";
   
   public ArrayList<Branch> branches = new ArrayList<Branch>();
   
   public Country(){}
   
   /**
    * Reads the fields in the same order writeToParcel writes them; the two methods must change
    * together.
    */
   public Country(Parcel source)
   {
      countryCode = source.readInt();
      title = source.readString();
      armnedForces = source.readString();
      flaglink = source.readString();
      sealLink = source.readString();
      bannerLink = source.readString();
      translatedTitle = source.readString();
      translatedArmnedForces = source.readString();
      
      // The branch list is read with this class loader, which is used to find the class of each
      // Branch element stored by writeList.
      branches = source.readArrayList( Country.class.getClassLoader() );
   }

   @Override
   public int describeContents()
   {
      // No file descriptors are written, so no content flags are set.
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeInt(countryCode);
      dest.writeString(title);
      dest.writeString(armnedForces);
      dest.writeString(flaglink);
      dest.writeString(sealLink);
      dest.writeString(bannerLink);
      dest.writeString(translatedTitle);
      dest.writeString(translatedArmnedForces);
      dest.writeList(branches);
   }
   
   public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>()
   {
      @Override
      public Country createFromParcel(Parcel source)
      {
         return new Country( source );
      }
      
      @Override
      public Country[] newArray(int size)
      {
         throw new UnsupportedOperationException();
      }
   };  
}
