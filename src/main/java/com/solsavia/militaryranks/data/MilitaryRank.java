/*
 * Holds one rank's descriptive data in public mutable fields, copies it into an Android Parcel and
 * back, and builds a labelled multi-line text summary. writeToParcel and the Parcel constructor
 * handle the fields in the same fixed sequence: four strings, two ints, nine more strings, then
 * the checked flag as a one-element boolean array. Any new field must be added at the same
 * position in both methods. The no-argument constructor keeps the field defaults of empty strings,
 * -1 codes and false.
 */
package com.solsavia.militaryranks.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MilitaryRank implements Parcelable {
    
    private final String TAG = MilitaryRank.class.getSimpleName();
    
    public String country = "";
    public String branch = "";
    public String branchsub = "";
    public String branchLogo = "";
    public int departmentCode = -1;
    public int countryCode = -1;
    public String abbre = "";
    public String description = "";
    public String natocode = "";
    public String paygrade = "";
    public String paypermonth = "";
    public String section = "";
    public String title = "";
    public String iconpath = "";
    public String moreInfo = "";
    public boolean checked = false;
    
    /**
     * Android uses CREATOR to rebuild an instance from a parcel, and createFromParcel hands the
     * work to the Parcel constructor.
     */
    public static final Parcelable.Creator<MilitaryRank> CREATOR = new Parcelable.Creator<MilitaryRank>() {

        @Override
        public MilitaryRank createFromParcel(Parcel source) {
            return new MilitaryRank(source);
        }

        @Override
        public MilitaryRank[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
        
    };
    
    public MilitaryRank() {
        
    }
    
    /**
     * Reads values in exactly the order writeToParcel wrote them, because a parcel has no field
     * names and one step out of place would shift every later field. A string that was null when
     * written comes back as null and replaces the "" default.
     */
    public MilitaryRank(Parcel parcel) {
        country = parcel.readString();
        branch = parcel.readString();
        branchsub = parcel.readString();
        branchLogo = parcel.readString();
        departmentCode = parcel.readInt();
        countryCode = parcel.readInt();
        abbre = parcel.readString();
        description = parcel.readString();
        natocode = parcel.readString();
        paygrade = parcel.readString();
        paypermonth = parcel.readString();
        section = parcel.readString();
        title = parcel.readString();
        iconpath = parcel.readString();
        moreInfo = parcel.readString();
        // The array length of one matches the array written in writeToParcel, and readBooleanArray
        // fills this caller-supplied array in place.
        boolean[] b = new boolean[1];//odd looking, but this is so that readBooleanArray works.
        parcel.readBooleanArray(b);
        checked = b[0];
    }
    
    @Override
    public int describeContents() {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country);
        dest.writeString(branch);
        dest.writeString(branchsub);
        dest.writeString(branchLogo);
        dest.writeInt(departmentCode);
        dest.writeInt(countryCode);
        dest.writeString(abbre);
        dest.writeString(description);
        dest.writeString(natocode);
        dest.writeString(paygrade);
        dest.writeString(paypermonth);
        dest.writeString(section);
        dest.writeString(title);
        dest.writeString(iconpath);
        dest.writeString(moreInfo);
        // The flag is wrapped in a one-element array so that it pairs with readBooleanArray in the
        // Parcel constructor.
        dest.writeBooleanArray(new boolean[]{checked});
    }
    
    @Override
    public String toString() {
        // The NATO Code line and the description block are added only when their text is
        // non-empty, and the description gets a blank line before it. For example, with both empty
        // the result is the Title, Abbre, Branch, Country and Pay Grade lines followed by "More
        // Info: ..." with no trailing newline.
        String s = "";
        s += "Title: " + title + "\n";
        s += "Abbre: " + abbre + "\n";
        s += "Branch: " + branch + "\n";
        s += "Country: " + country + "\n";
        if (!natocode.equals("")) {
            s += "NATO Code: " + natocode + "\n";
        }
        s += "Pay Grade: " + paygrade + "\n";
        if (!description.equals("")) {
            s += "\n" + description + "\n";
        }
        s += "More Info: " + moreInfo;
        return s;
    }
    
}
