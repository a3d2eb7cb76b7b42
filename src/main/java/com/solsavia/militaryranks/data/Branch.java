/*
 * Holds one branch of a country's forces together with its ranks. It is filled by CountryParser
 * from XML or by DatabaseHandler from the departments table, and it can be passed as a Parcelable.
 * The codes start at -1 and the strings at empty, but parsing stores null for any attribute that
 * is missing.
 */
package com.solsavia.militaryranks.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Branch implements Parcelable
{
   private final String TAG = Branch.class.getSimpleName();
   
   public int departmentCode = -1;

   public int countryCode = -1;
   
   public String iconpath = "";

   public String title = "";

   public String subtitle = "";
   
   public String moreInfo = "";
   
   public String translatedName = "";
   
   public String translatedNickName = "";
   
   public ArrayList<MilitaryRank> ranks = new ArrayList<MilitaryRank>();
   
   public Branch(){}
   
   /**
    * Reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
    * means changing both methods.
    */
   public Branch(Parcel source)
   {
      departmentCode = source.readInt();
      countryCode = source.readInt();
      iconpath = source.readString();
      title = source.readString();
      subtitle = source.readString();
      moreInfo = source.readString();
      translatedName = source.readString();
      translatedNickName = source.readString();
      
      // writeList stores each rank with its class name, and readArrayList uses this class loader
      // to look those classes up again.
      ranks = source.readArrayList(Branch.class.getClassLoader() );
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
      dest.writeInt(departmentCode);
      dest.writeInt(countryCode);
      dest.writeString(iconpath);
      dest.writeString(title);
      dest.writeString(subtitle);
      dest.writeString(moreInfo);
      dest.writeString(translatedName);
      dest.writeString(translatedNickName);
      
      dest.writeList(ranks);
   }
   
   public static final Parcelable.Creator<Branch> CREATOR = new Parcelable.Creator<Branch>()
   {
      @Override
      public Branch createFromParcel(Parcel source)
      {
         return new Branch( source );
      }
      
      @Override
      public Branch[] newArray(int size)
      {
         throw new UnsupportedOperationException();
      }
   };
}
