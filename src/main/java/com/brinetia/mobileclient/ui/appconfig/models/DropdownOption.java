/*
 * A value and label pair for one dropdown choice, made Parcelable so it can be written to an
 * Android Parcel and rebuilt from one.
 */
package com.brinetia.mobileclient.ui.appconfig.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DropdownOption implements Parcelable {

    public String value;
    public String label;
    
    public DropdownOption(String value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, value then label, must match the read order in the Parcel constructor;
        // swapping one side would exchange the two strings on rebuild.
        dest.writeString(value);
        dest.writeString(label);
    }
    
    /**
     * CREATOR is the static field the Parcelable contract looks up to rebuild instances; newArray
     * only allocates, leaving every slot null.
     */
    public static final Parcelable.Creator<DropdownOption> CREATOR = 
            new Parcelable.Creator<DropdownOption>() {

        @Override
        public DropdownOption createFromParcel(Parcel source) {
            return new DropdownOption(source);
        }

        @Override
        public DropdownOption[] newArray(int size) {
            return new DropdownOption[size];
        }
        
    };
    
    /**
     * Reads the strings back in the order writeToParcel wrote them; either may be null if null was
     * written.
     */
    protected DropdownOption(Parcel source) {
        this.value = source.readString();
        this.label = source.readString();
    }

}
