package biz.rennefen.ads_sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.Arrays;

/**
 * Parcelable ad offer. The field order in writeToParcel and in the Parcel constructor must match
 * exactly.
 */
public final class NativeAd implements Parcelable {
    private final int offerId;
    private final String bundleId;
    private final NativeAdCategory[] categories;
    private final String title;
    private final String description;
    private final float rating;
    private final int votes;

    private final String iconUrl;
    private final String landingUrl;
    private final String clickUrl;
    private final String impressionUrl;

    /**
     * Not final so it can be restored from a parcel. Carrying it across parcelling means an ad
     * passed between components does not report its impression twice.
     */
    private boolean impressionSent;

    NativeAd(int offerId, String bundleId, String iconUrl, String landingUrl, NativeAdCategory[] categories, String clickUrl, String title, String impressionUrl, float rating, int votes, String description) {
        this.offerId = offerId;
        this.bundleId = bundleId;
        this.iconUrl = iconUrl;
        this.landingUrl = landingUrl;
        this.categories = categories;
        this.clickUrl = clickUrl;
        this.title = title;
        this.impressionUrl = impressionUrl;
        this.rating = rating;
        this.votes = votes;
        this.description = description;
    }

    /**
     * Reads in the same order writeToParcel writes. Reordering one side without the other corrupts
     * every field after the change.
     */
    protected NativeAd(Parcel in) {
        offerId = in.readInt();
        bundleId = in.readString();
        iconUrl = in.readString();
        landingUrl = in.readString();
        categories = in.createTypedArray(NativeAdCategory.CREATOR);
        clickUrl = in.readString();
        title = in.readString();
        impressionUrl = in.readString();
        rating = in.readFloat();
        votes = in.readInt();
        description = in.readString();
        // Stored as 1 or 0, since the boolean is written as an int.
        impressionSent = in.readInt() == 1;
    }

    /**
     * Sends the impression at most once per instance; the flag is set before tracking.
     */
    public void sendImpression() {
        if (!impressionSent) {
            impressionSent = true;
            AdsSdk.getInstance().trackUrl(impressionUrl);
        }
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void openClickUrl(Context context) {
        AdsSdk.openUrl(context, clickUrl);
    }

    public void handleClick(View v) {
        openClickUrl(v.getContext());
    }

    public NativeAdCategory[] getCategories() {
        return categories;
    }

    public String getTitle() {
        return title;
    }

    public float getRating() {
        return rating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getVotes() {
        return votes;
    }

    /**
     * Compares every field, including impressionSent, so one offer before and after
     * sendImpression() is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NativeAd nativeAd = (NativeAd) o;

        if (offerId != nativeAd.offerId) return false;
        if (Float.compare(nativeAd.rating, rating) != 0) return false;
        if (votes != nativeAd.votes) return false;
        if (impressionSent != nativeAd.impressionSent) return false;
        if (bundleId != null ? !bundleId.equals(nativeAd.bundleId) : nativeAd.bundleId != null)
            return false;
        if (iconUrl != null ? !iconUrl.equals(nativeAd.iconUrl) : nativeAd.iconUrl != null)
            return false;
        if (landingUrl != null ? !landingUrl.equals(nativeAd.landingUrl) : nativeAd.landingUrl != null)
            return false;
        if (!Arrays.equals(categories, nativeAd.categories)) return false;
        if (clickUrl != null ? !clickUrl.equals(nativeAd.clickUrl) : nativeAd.clickUrl != null)
            return false;
        if (title != null ? !title.equals(nativeAd.title) : nativeAd.title != null) return false;
        if (impressionUrl != null ? !impressionUrl.equals(nativeAd.impressionUrl) : nativeAd.impressionUrl != null)
            return false;
        return description != null ? description.equals(nativeAd.description) : nativeAd.description == null;

    }

    public String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        int result = offerId;
        result = 31 * result + (bundleId != null ? bundleId.hashCode() : 0);
        result = 31 * result + (iconUrl != null ? iconUrl.hashCode() : 0);
        result = 31 * result + (landingUrl != null ? landingUrl.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(categories);
        result = 31 * result + (clickUrl != null ? clickUrl.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (impressionUrl != null ? impressionUrl.hashCode() : 0);
        // -0.0f compares equal to +0.0f here, so both hash to 0. equals tells them apart via
        // Float.compare, and equal objects still hash alike.
        result = 31 * result + (rating != +0.0f ? Float.floatToIntBits(rating) : 0);
        result = 31 * result + votes;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        // Included because equals compares it.
        result = 31 * result + (impressionSent ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // landingUrl, clickUrl and impressionUrl are left out of the string.
        return "NativeAd{" +
                "offerId='" + offerId + '\'' +
                ", bundleId='" + bundleId + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", categories=" + Arrays.toString(categories) +
                ", title='" + title + '\'' +
                ", rating=" + rating +
                ", votes=" + votes +
                ", description='" + description + '\'' +
                ", isImpressionSent='" + impressionSent + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(offerId);
        dest.writeString(bundleId);
        dest.writeString(iconUrl);
        dest.writeString(landingUrl);
        // Read back with createTypedArray and NativeAdCategory.CREATOR, so a null array
        // round-trips as null.
        dest.writeTypedArray(categories, flags);
        dest.writeString(clickUrl);
        dest.writeString(title);
        dest.writeString(impressionUrl);
        dest.writeFloat(rating);
        dest.writeInt(votes);
        dest.writeString(description);
        dest.writeInt(impressionSent ? 1 : 0);
    }

    /**
     * Category id and name, parcelled as int then string in that order.
     */
    public static final class NativeAdCategory implements Parcelable {
        private final int id;
        private final String name;

        NativeAdCategory(int id, String name) {
            this.id = id;
            this.name = name;
        }

        protected NativeAdCategory(Parcel in) {
            id = in.readInt();
            name = in.readString();
        }

        public int getId() {
            return id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NativeAdCategory category = (NativeAdCategory) o;

            if (id != category.id) return false;
            return name != null ? name.equals(category.name) : category.name == null;

        }

        @Override
        public int hashCode() {
            int result = id;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Category{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    '}';
        }

        public static final Parcelable.Creator<NativeAdCategory> CREATOR = new Parcelable.Creator<NativeAdCategory>() {
            @Override
            public NativeAdCategory createFromParcel(Parcel in) {
                return new NativeAdCategory(in);
            }

            @Override
            public NativeAdCategory[] newArray(int size) {
                return new NativeAdCategory[size];
            }
        };
    }

    public static final Creator<NativeAd> CREATOR = new Creator<NativeAd>() {
        @Override
        public NativeAd createFromParcel(Parcel in) {
            return new NativeAd(in);
        }

        @Override
        public NativeAd[] newArray(int size) {
            return new NativeAd[size];
        }
    };
}
