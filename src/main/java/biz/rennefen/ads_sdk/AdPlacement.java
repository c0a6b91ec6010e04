/*
 * Immutable value describing an ad placement result: a success flag, two impression strings, a
 * code, the request it belongs to, and a size in pixels. It implements Parcelable so it can travel
 * in a Bundle or Intent: writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor reads them back in that same order.
 */
package biz.rennefen.ads_sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class AdPlacement implements Parcelable {

    public static final Creator<AdPlacement> CREATOR = new Creator<AdPlacement>() {
        @Override
        public AdPlacement createFromParcel(Parcel in) {
            return new AdPlacement(in);
        }

        @Override
        public AdPlacement[] newArray(int size) {
            return new AdPlacement[size];
        }
    };
    private final boolean success;
    private final String epomImpression;
    private final String networkImpression;
    private final String code;
    private final PlacementAdRequest adRequest;
    private final int widthPixels;
    private final int heightPixels;

    protected AdPlacement(Parcel in) {
        // Reads mirror writeToParcel field for field; success comes back as true for any non-zero
        // int.
        this.success = in.readInt() != 0;
        this.epomImpression = in.readString();
        this.networkImpression = in.readString();
        this.code = in.readString();
        this.adRequest = in.readParcelable(AdRequest.class.getClassLoader());
        this.widthPixels = in.readInt();
        this.heightPixels = in.readInt();
    }

    public AdPlacement(boolean success, String epomImpression, String networkImpression, String code, PlacementAdRequest adRequest, int widthPixels, int heightPixels) {
        this.success = success;
        this.epomImpression = epomImpression;
        this.networkImpression = networkImpression;
        this.code = code;
        this.adRequest = adRequest;
        this.widthPixels = widthPixels;
        this.heightPixels = heightPixels;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getEpomImpression() {
        return epomImpression;
    }

    public String getNetworkImpression() {
        return networkImpression;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as 1 or 0 and restored by the non-zero check in the Parcel
        // constructor.
        dest.writeInt(this.success ? 1 : 0);
        dest.writeString(this.epomImpression);
        dest.writeString(this.networkImpression);
        dest.writeString(this.code);
        // The nested request is written as a Parcelable, so its class must itself implement
        // Parcelable.
        dest.writeParcelable(this.adRequest, flags);
        dest.writeInt(this.widthPixels);
        dest.writeInt(this.heightPixels);
    }

    public int getWidthPixels() {
        return widthPixels;
    }

    public int getHeightPixels() {
        return heightPixels;
    }

    @Override
    public String toString() {
        // Includes every field, including the nested request's own toString, which helps when
        // logging placements.
        return "AdPlacement{" +
                "mSuccess=" + success +
                ", mEpomImpression='" + epomImpression + '\'' +
                ", mNetworkImpression='" + networkImpression + '\'' +
                ", mCode='" + code + '\'' +
                ", mAdRequest=" + adRequest +
                ", mWidthPixels=" + widthPixels +
                ", mHeightPixels=" + heightPixels +
                '}';
    }
}
