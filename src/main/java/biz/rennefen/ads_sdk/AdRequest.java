/*
 * Immutable ad-targeting request holding optional Facebook, VK and Google identities, a location
 * and a time zone. Callers fill a Builder and call build, which normalises the VK id to a decimal
 * string and replaces a null time zone with the device default. Both the request and the Builder
 * implement Parcelable. The request writes its time zone as an ID string, while the Builder
 * serializes the TimeZone object. equals and hashCode compare every field, so two requests built
 * from the same values are equal.
 */
package biz.rennefen.ads_sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TimeZone;

public final class AdRequest implements Parcelable {
    public static final Creator<AdRequest> CREATOR = new Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel in) {
            return new AdRequest(in);
        }

        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };
    /**
     * Identity fields stay null when the builder left them unset.
     */
    private final String facebookName;
    private final String facebookId;
    private final String vkName;
    private final String vkId;
    private final String googleName;
    private final String googleId;
    private final double latitude;
    private final double longitude;

    private final TimeZone timezone;
    private int hashCodeValue = 0;

    /**
     * Reads in writeToParcel order. The time zone is rebuilt from its ID, and TimeZone.getTimeZone
     * returns GMT for an ID it does not recognise.
     */
    protected AdRequest(Parcel in) {
        facebookName = in.readString();
        facebookId = in.readString();
        vkName = in.readString();
        vkId = in.readString();
        googleName = in.readString();
        googleId = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        timezone = TimeZone.getTimeZone(in.readString());
    }

    private AdRequest(final Builder builder) {
        facebookId = builder.getFacebookId();
        facebookName = builder.getFacebookName();
        int vk = builder.getVkId();
        // Any id of 0 or above becomes a base-10 string, so 12345 becomes "12345". The builder's
        // default of -1 becomes null.
        vkId = vk > -1 ? Integer.toString(vk, 10) : null;
        vkName = builder.getVkName();
        googleId = builder.getGoogleId();
        googleName = builder.getGoogleName();
        latitude = builder.getLatitude();
        longitude = builder.getLongitude();
        TimeZone tz = builder.getTimezone();
        // Ensures a built request always has a time zone, even if the builder's was set to null.
        timezone = tz == null ? TimeZone.getDefault() : tz;
    }

    public String getFacebookName() {
        return facebookName;
    }

    public String getFacebookId() {
        return facebookId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(facebookName);
        dest.writeString(facebookId);
        dest.writeString(vkName);
        dest.writeString(vkId);
        dest.writeString(googleName);
        dest.writeString(googleId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // Only the zone ID is stored; the Parcel constructor turns it back into a TimeZone.
        dest.writeString(timezone.getID());
    }

    public String getVkName() {
        return vkName;
    }

    public String getVkId() {
        return vkId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdRequest adRequest = (AdRequest) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching how
        // hashCode folds the raw bits.
        if (Double.compare(adRequest.latitude, latitude) != 0) return false;
        if (Double.compare(adRequest.longitude, longitude) != 0) return false;
        if (hashCodeValue != adRequest.hashCodeValue) return false;
        if (facebookName != null ? !facebookName.equals(adRequest.facebookName) : adRequest.facebookName != null)
            return false;
        if (facebookId != null ? !facebookId.equals(adRequest.facebookId) : adRequest.facebookId != null)
            return false;
        if (vkName != null ? !vkName.equals(adRequest.vkName) : adRequest.vkName != null)
            return false;
        if (vkId != null ? !vkId.equals(adRequest.vkId) : adRequest.vkId != null) return false;
        if (googleName != null ? !googleName.equals(adRequest.googleName) : adRequest.googleName != null)
            return false;
        if (googleId != null ? !googleId.equals(adRequest.googleId) : adRequest.googleId != null)
            return false;
        return timezone != null ? timezone.equals(adRequest.timezone) : adRequest.timezone == null;

    }

    public String getGoogleName() {
        return googleName;
    }

    public String getGoogleId() {
        return googleId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public TimeZone getTimeZone() {
        return timezone;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Standard 31-multiplier combination over the same fields equals compares, so equal
        // requests share a hash. Each double is folded as the high 32 bits XOR the low 32 bits of
        // its raw bit pattern.
        result = facebookName != null ? facebookName.hashCode() : 0;
        result = 31 * result + (facebookId != null ? facebookId.hashCode() : 0);
        result = 31 * result + (vkName != null ? vkName.hashCode() : 0);
        result = 31 * result + (vkId != null ? vkId.hashCode() : 0);
        result = 31 * result + (googleName != null ? googleName.hashCode() : 0);
        result = 31 * result + (googleId != null ? googleId.hashCode() : 0);
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (timezone != null ? timezone.hashCode() : 0);
        result = 31 * result + hashCodeValue;
        return result;
    }

    @Override
    public String toString() {
        return "AdRequest{" +
                "mFacebookName='" + facebookName + '\'' +
                ", mFacebookId='" + facebookId + '\'' +
                ", mVkName='" + vkName + '\'' +
                ", mVkId='" + vkId + '\'' +
                ", mGoogleName='" + googleName + '\'' +
                ", mGoogleId='" + googleId + '\'' +
                ", mLatitude=" + latitude +
                ", mLongitude=" + longitude +
                ", mTimezone=" + timezone +
                ", mHashCode=" + hashCodeValue +
                '}';
    }

    /**
     * Mutable holder of request values with defaults. build copies them into a new AdRequest, so
     * later changes to the builder do not affect requests already built.
     */
    public final static class Builder implements Parcelable {

        public static final Creator<Builder> CREATOR = new Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel in) {
                return new Builder(in);
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
        private String facebookName;
        private String facebookId;

        private String vkName;
        /**
         * -1 marks an unset VK id; build turns any negative value into a null id.
         */
        private int vkId = -1;

        private String googleName;
        private String googleId;

        /**
         * Double.MIN_VALUE is the smallest positive double, not a negative number. It is the value
         * a built request carries when no coordinate was given.
         */
        private double latitude = Double.MIN_VALUE;
        private double longitude = Double.MIN_VALUE;

        /**
         * Captured when the builder is constructed, so a later change to the device default does
         * not reach this builder.
         */
        private TimeZone timezone = TimeZone.getDefault();

        public Builder(){}

        protected Builder(Parcel in) {
            this.facebookName = in.readString();
            this.facebookId = in.readString();
            this.vkName = in.readString();
            this.vkId = in.readInt();
            this.googleName = in.readString();
            this.googleId = in.readString();
            this.latitude = in.readDouble();
            this.longitude = in.readDouble();
            // The zone is read back as a serialized object, matching writeSerializable in
            // writeToParcel below.
            this.timezone = (TimeZone) in.readSerializable();
        }

        public AdRequest build() {
            return new AdRequest(this);
        }

        public String getFacebookName() {
            return facebookName;
        }

        public String getFacebookId() {
            return facebookId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.facebookName);
            dest.writeString(this.facebookId);
            dest.writeString(this.vkName);
            dest.writeInt(this.vkId);
            dest.writeString(this.googleName);
            dest.writeString(this.googleId);
            dest.writeDouble(this.latitude);
            dest.writeDouble(this.longitude);
            // Unlike AdRequest, which writes only the zone ID, the Builder writes the whole
            // TimeZone object.
            dest.writeSerializable(this.timezone);
        }

        public String getVkName() {
            return vkName;
        }

        public int getVkId() {
            return vkId;
        }

        public String getGoogleName() {
            return googleName;
        }

        public String getGoogleId() {
            return googleId;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public TimeZone getTimezone() {
            return timezone;
        }
    }
}
