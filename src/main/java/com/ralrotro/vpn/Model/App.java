/*
 * Represents one app package in a per-app list, stored as a Sugar ORM record and passed between
 * components as a Parcelable. Each entry carries the package name, a selection flag, a position
 * used for ordering, and flags marking an add-new-app placeholder and two ad kinds. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so both must change
 * together.
 */
package com.ralrotro.vpn.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class App extends SugarRecord implements Parcelable {
    /**
     * Null for the add-new-app placeholder; regular entries hold a package name.
     */
    @Unique
    private String pkgName;
    private boolean isAddNewApp;
    private boolean isSelected;
    private boolean isAd;
    private boolean isAd2;
    private int position;

    // constructor
    public App() {
    }

    /**
     * Regular entry: not a placeholder and not an ad; position stays 0 until setPosition is
     * called.
     */
    public App(String pkgName, boolean isSelected) {
        this.pkgName = pkgName;
        this.isAddNewApp = false;
        this.isSelected = isSelected;
        this.isAd = false;
        this.isAd2 = false;
    }

    // constructor
    public App(boolean isAddNewApp) {
        // Placeholder entry with no package name, always selected so that filters on selection
        // keep it.
        this.pkgName = null;
        this.isAddNewApp = isAddNewApp;
        this.isSelected = true;
        this.isAd = false;
        this.isAd2 = false;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public boolean isAddNewApp() {
        return isAddNewApp;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setIsAd(boolean isAd) {
        this.isAd = isAd;
    }

    public boolean isAd2() {
        return isAd2;
    }

    public void setIsAd2(boolean isAd2) {
        this.isAd2 = isAd2;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is pkgName, position, then the four booleans as single bytes of 1 or 0; the
        // Parcel constructor must read them in this same order, or every later field is read
        // wrong.
        dest.writeString(this.pkgName);
        dest.writeInt(this.position);
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAddNewApp ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAd ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAd2 ? (byte) 1 : (byte) 0);
    }

    protected App(Parcel in) {
        this.pkgName = in.readString();
        this.position = in.readInt();
        // Any nonzero byte reads back as true.
        this.isSelected = in.readByte() != 0;
        this.isAddNewApp = in.readByte() != 0;
        this.isAd = in.readByte() != 0;
        this.isAd2 = in.readByte() != 0;
    }

    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
        @Override
        public App createFromParcel(Parcel source) {
            return new App(source);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
