package biz.rennefen.ads_sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Request keyed either by a placement key or by a site id plus hash. Each constructor sets one
 * form and leaves the other null, and the URL is filled in later via setUrl.
 */
final class PlacementAdRequest implements Parcelable {
    public static final Parcelable.Creator<PlacementAdRequest> CREATOR = new Parcelable.Creator<PlacementAdRequest>() {
        @Override
        public PlacementAdRequest createFromParcel(Parcel source) {
            return new PlacementAdRequest(source);
        }

        @Override
        public PlacementAdRequest[] newArray(int size) {
            return new PlacementAdRequest[size];
        }
    };
    private final AdRequest mAdRequest;
    private final String mPlacementKey;
    private final String mSiteId;
    private final String mHash;
    private final Map<String, String> mAdditionalUrlParameters;
    private final int mTarget;
    private String mUrl;

    /**
     * Reads fields in the order writeToParcel writes them. A map count of 0 reads back as null, so
     * an empty map and a null map both come back null.
     */
    protected PlacementAdRequest(Parcel in) {
        mAdRequest = in.readParcelable(AdRequest.class.getClassLoader());
        mPlacementKey = in.readString();
        mSiteId = in.readString();
        mHash = in.readString();
        int size = in.readInt();
        if (size > 0) {
            mAdditionalUrlParameters = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                // Key then value, count times, matching the write loop.
                mAdditionalUrlParameters.put(in.readString(), in.readString());
            }
        } else {
            mAdditionalUrlParameters = null;
        }
        mTarget = in.readInt();
        // mUrl is the only mutable field, and it is still parcelled, compared and hashed.
        mUrl = in.readString();
    }

    /**
     * Site-id form: mPlacementKey stays null, and mUrl starts null in both constructors.
     */
    public PlacementAdRequest(AdRequest adRequest, String siteId, String hash, Map<String, String> additionalUrlParameters, int target) {
        mAdRequest = adRequest;
        mPlacementKey = null;
        mSiteId = siteId;
        mHash = hash;
        mAdditionalUrlParameters = additionalUrlParameters;
        mTarget = target;
    }

    /**
     * Placement-key form: site id and hash stay null.
     */
    public PlacementAdRequest(AdRequest adRequest, String key, HashMap<String, String> additionalUrlParameters, int target) {
        mAdRequest = adRequest;
        mPlacementKey = key;
        mSiteId = null;
        mHash = null;
        mAdditionalUrlParameters = additionalUrlParameters;
        mTarget = target;
    }

    public AdRequest getAdRequest() {
        return mAdRequest;
    }


    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getPlacementKey() {
        return mPlacementKey;
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getHash() {
        return mHash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTarget() {
        return mTarget;
    }

    /**
     * mUrl takes part, so one request compares unequal, and hashes differently, before and after
     * setUrl().
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlacementAdRequest that = (PlacementAdRequest) o;

        if (mTarget != that.mTarget) return false;
        if (mAdRequest != null ? !mAdRequest.equals(that.mAdRequest) : that.mAdRequest != null)
            return false;
        if (mPlacementKey != null ? !mPlacementKey.equals(that.mPlacementKey) : that.mPlacementKey != null)
            return false;
        if (mSiteId != null ? !mSiteId.equals(that.mSiteId) : that.mSiteId != null) return false;
        if (mHash != null ? !mHash.equals(that.mHash) : that.mHash != null) return false;
        if (mAdditionalUrlParameters != null ? !mAdditionalUrlParameters.equals(that.mAdditionalUrlParameters) : that.mAdditionalUrlParameters != null)
            return false;
        return mUrl != null ? mUrl.equals(that.mUrl) : that.mUrl == null;

    }

    public Map<String, String> getAdditionalUrlParameters() {
        return mAdditionalUrlParameters;
    }

    @Override
    public int hashCode() {
        int result = mAdRequest != null ? mAdRequest.hashCode() : 0;
        result = 31 * result + (mPlacementKey != null ? mPlacementKey.hashCode() : 0);
        result = 31 * result + (mSiteId != null ? mSiteId.hashCode() : 0);
        result = 31 * result + (mHash != null ? mHash.hashCode() : 0);
        result = 31 * result + (mAdditionalUrlParameters != null ? mAdditionalUrlParameters.hashCode() : 0);
        result = 31 * result + mTarget;
        result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PlacementAdRequest{" +
                "mAdRequest=" + mAdRequest +
                ", mPlacementKey='" + mPlacementKey + '\'' +
                ", mSiteId='" + mSiteId + '\'' +
                ", mHash='" + mHash + '\'' +
                ", mAdditionalUrlParameters='" + mAdditionalUrlParameters + '\'' +
                ", mTarget=" + mTarget +
                ", mUrl='" + mUrl + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAdRequest, flags);
        dest.writeString(mPlacementKey);
        dest.writeString(mSiteId);
        dest.writeString(mHash);
        // Size is written first. For a null or empty map the loop is skipped, so the count of 0 is
        // all that is written.
        dest.writeInt(mAdditionalUrlParameters == null ? 0 : mAdditionalUrlParameters.size());
        if (mAdditionalUrlParameters != null && mAdditionalUrlParameters.size() > 0) {
            for (Map.Entry<String, String> param : mAdditionalUrlParameters.entrySet()) {
                dest.writeString(param.getKey());
                dest.writeString(param.getValue());
            }
        }
        dest.writeInt(mTarget);
        dest.writeString(mUrl);
    }
}
