/*
 * Describes one VPN server as a Sugar ORM record that can also travel in a Parcel. It holds an id,
 * display and short names, country, address, UDP and TCP ports, an integer status and a checked
 * flag. Setters exist only for status, checked and country. writeToParcel and the Parcel
 * constructor handle the nine fields in the same order, so both must change together.
 */
package com.ralrotro.vpn.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

public class Vpn extends SugarRecord implements Parcelable {

    int vpnId;
    String name;
    String shortName;
    String country;
    String address;

    int udpPort;
    int tcpPort;

    int status;

    boolean checked;

    // constructor
    public Vpn() {

    }

    /**
     * The ports given here are the defaults named by the parameters; status starts at 0 and
     * checked stays false.
     */
    public Vpn(int vpnId, String itemName, String shortName, String country, String itemAddress, int defaultUdpPort, int defaultTcpPort) {
        this.vpnId = vpnId;
        this.name = itemName;
        this.shortName = shortName;
        this.country = country;
        this.address = itemAddress;
        this.udpPort = defaultUdpPort;
        this.tcpPort = defaultTcpPort;

        this.status = 0;
    }


    public int getVpnId() {
        return vpnId;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getAddress() {
        return address;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes vpnId, name, shortName, country, address, udpPort, tcpPort, status, then checked
        // as one byte; reordering either side shifts every later field.
        dest.writeInt(this.vpnId);
        dest.writeString(this.name);
        dest.writeString(this.shortName);
        dest.writeString(this.country);
        dest.writeString(this.address);
        dest.writeInt(this.udpPort);
        dest.writeInt(this.tcpPort);
        dest.writeInt(this.status);
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
    }

    protected Vpn(Parcel in) {
        this.vpnId = in.readInt();
        this.name = in.readString();
        this.shortName = in.readString();
        this.country = in.readString();
        this.address = in.readString();
        this.udpPort = in.readInt();
        this.tcpPort = in.readInt();
        this.status = in.readInt();
        // Any nonzero byte reads back as true.
        this.checked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Vpn> CREATOR = new Parcelable.Creator<Vpn>() {
        @Override
        public Vpn createFromParcel(Parcel source) {
            return new Vpn(source);
        }

        @Override
        public Vpn[] newArray(int size) {
            return new Vpn[size];
        }
    };
}
