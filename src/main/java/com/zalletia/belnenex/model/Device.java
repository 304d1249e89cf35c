/*
 * Holds one target found during device search: either a service that answered the UDP discovery
 * probe, with its address, ports and sf string, or a Wi-Fi access point from a scan, marked by
 * isAp and carrying its ScanResult. Both string constructors go through init, which parses the
 * port texts and sets a score of 10. The score can be lowered one step at a time down to 0 and
 * restored with resetScore. Instances move between components through Parcelable, and Jackson
 * skips unknown JSON properties when mapping into this class.
 */
package com.zalletia.belnenex.model;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device implements Parcelable {

    public static final String TAG = "Device";
    public String name;
    public String ip;
    public int port;
    public boolean isAp;
    public int speakerPort;
    public String sf;
    public String connectedWifiMac;

    /**
     * Set only by the ScanResult constructor or by reading a parcel; devices built from probe
     * replies leave it null.
     */
    public ScanResult scanResult;


    /**
     * Every constructor except the empty one starts this at 10. decrementScore stops at 0 and
     * resetScore puts it back to 10. It is not written to the parcel.
     */
    int score;

    public Device() {
    }

    public Device(String name, String ip, String port,
                  String speakerPort, String sf) {
        init(name, ip, port, speakerPort, sf);
    }

    public Device(String name, String ip, String port, String speakerPort, String sf, String connectedWifiMac) {
        this.connectedWifiMac = connectedWifiMac;
        init(name, ip, port, speakerPort, sf);
    }

    private void init(String name, String ip, String port,
                      String speakerPort, String sf) {
        this.name = name;
        this.ip = ip;
        this.isAp = false;
        score = 10;
        this.sf = sf;
        // A port text that is null or not a number leaves the field unchanged, so it is 0 on a new
        // object, and the other fields are still set. For example, port "abc" with speakerPort
        // "9000" gives port 0 and speakerPort 9000.
        try {
            this.port = Integer.valueOf(port);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            this.speakerPort = Integer.valueOf(speakerPort);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public Device(ScanResult scanResult) {
        this.scanResult = scanResult;
        isAp = true;
        score = 10;
        this.name = scanResult.SSID;

    }

    public void resetScore() {
        score = 10;
    }

    /**
     * Copies the identity and address fields only; connectedWifiMac, scanResult and score keep
     * this object's own values.
     */
    public void copyFrom(Device d) {
        this.name = d.name;
        this.ip = d.ip;
        this.isAp = d.isAp;
        this.port = d.port;
        this.sf = d.sf;
        this.speakerPort = d.speakerPort;
    }

    public void decrementScore() {
        if (--score < 0) {
            score = 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.ip);
        dest.writeInt(this.port);
        dest.writeInt(this.speakerPort);
        dest.writeString(this.sf);
        dest.writeString(this.connectedWifiMac);
        // The boolean is stored as an int, 1 for true, because the reader compares against 1.
        dest.writeInt(this.isAp ? 1 : 0);
        dest.writeParcelable(this.scanResult, flags);
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator() {
        public Device readFromParcel(Parcel in) {
            // Reads the fields in exactly the order writeToParcel wrote them. The two ints go back
            // through String.valueOf so the six-argument constructor can parse them. The
            // isAp=false that init sets is then overwritten with the stored flag. The score comes
            // back as 10 whatever it was before parcelling.
            Device device = new Device(in.readString(), in.readString(), String.valueOf(in.readInt()), String.valueOf(in.readInt()), in.readString(), in.readString());
            device.isAp = in.readInt() == 1;
            device.scanResult = in.readParcelable(ScanResult.class.getClassLoader());
            return device;
        }


        @Override
        public Device createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Device[] newArray(int size) {
            return createArray(size);
        }

        public Device[] createArray(int size) {
            return new Device[size];
        }
    };

    public int getScore() {
        return score;
    }

    @Override
    public String toString() {
        return "Device [" +
                "  name=" + name +
                ", ip=" + ip +
                ", port=" + port +
                ", speakerPort=" + speakerPort +
                ", mSF=" + sf +
                ", connected_wifi_mac=" + connectedWifiMac +
                ", isAp=" + isAp +
                ", sr=" + scanResult +
                ", score=" + score +
                "]";
    }


}
