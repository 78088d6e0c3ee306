/*
 * Describes a processing template that Gson builds from JSON through the private no-argument
 * constructor, that the copy constructor duplicates and that screens pass along as a Parcel. The
 * public constructor replaces null aspects with an empty table and null flags with EMPTY_FLAGS, so
 * later reads need no null checks. A variant picked at run time is held in selectedVariant. It is
 * not in JSON but survives copying and parceling, and it replaces legacyId when processing runs.
 * Equality rests only on id and legacyId.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A processing template (effect): how many photos it takes and in which crop aspects, what kind of
 * result it gives, and the preview images that show it. title is a JSON map of localized titles.
 * Stored and served as JSON (snake_case names).
 */
public class TemplateModel extends TypedContent implements Parcelable {

    public static final String TYPE = "template";
    public static final String EXTRA = TemplateModel.class.getName();

    public static final int RESULT_TYPE_IMAGE = 0;
    public static final int RESULT_TYPE_GIF = 1;
    public static final int RESULT_TYPE_VIDEO = 2;

    public static final float DEFAULT_ASPECT = 1f;

    @SerializedName("title")
    public final String title;
    @SerializedName("face_detection")
    public final boolean faceDetection;
    @SerializedName("max_photos")
    public final int maxPhotos;
    // per photo, the crop aspects it may take
    @SerializedName("aspects")
    public final float[][] aspects;
    @SerializedName("animated")
    public final boolean animated;
    @SerializedName("is_pro")
    public final boolean isPro;
    @SerializedName("preview")
    public final String preview;
    @SerializedName("legacy_id")
    public final String legacyId;
    /**
     * ProcessingModel.getApiType uses this as an index into its ApiType order; a value below 0 or
     * past AVATAR falls back to COLLAGE.
     */
    @SerializedName("api_type")
    public final int apiType;
    /**
     * Compared with the RESULT_TYPE constants by isGifResult and isVideoResult; any other value
     * counts as neither.
     */
    @SerializedName("result_type")
    public final int resultType;
    @SerializedName("is_new")
    public final boolean isNew;
    @SerializedName("tutorial")
    public final String tutorial;
    @SerializedName("version")
    public final int version;
    // image web search queries offered for the template's photos
    @SerializedName("iws")
    public final String[] iws;
    @SerializedName("original_url")
    public final String originalUrl;
    @SerializedName("original_aspect")
    public final float originalAspect;
    @SerializedName("result_url")
    public final String resultUrl;
    @SerializedName("result_aspect")
    public final float resultAspect;
    @SerializedName("result_preview_video_url")
    public final String resultPreviewVideoUrl;
    @SerializedName("thumbnail_url")
    public final String thumbnailUrl;
    @SerializedName("thumbnail_aspect")
    public final float thumbnailAspect;
    @SerializedName("flags")
    public final TemplateFlags flags;
    // the variant the user picked for this template's result, run instead of it
    private transient String selectedVariant;

    public TemplateModel(long id, String title, boolean faceDetection, int maxPhotos, float[][] aspects,
                         boolean animated, boolean isPro, String preview, String legacyId, int apiType,
                         int resultType, boolean isNew, String tutorial, int version, String[] iws,
                         String originalUrl, float originalAspect, String resultUrl, float resultAspect,
                         String resultPreviewVideoUrl, String thumbnailUrl, float thumbnailAspect,
                         TemplateFlags flags) {
        super(id, TYPE);
        this.title = title;
        this.faceDetection = faceDetection;
        this.maxPhotos = maxPhotos;
        // Keeps aspects non-null, which writeToParcel relies on when it writes aspects.length.
        this.aspects = aspects != null ? aspects : StubModel.DEFAULT_ASP;
        this.animated = animated;
        this.isPro = isPro;
        this.preview = preview;
        this.legacyId = legacyId;
        this.apiType = apiType;
        this.resultType = resultType;
        this.isNew = isNew;
        this.tutorial = tutorial;
        this.version = version;
        this.iws = iws;
        this.originalUrl = originalUrl;
        this.originalAspect = originalAspect;
        this.resultUrl = resultUrl;
        this.resultAspect = resultAspect;
        this.resultPreviewVideoUrl = resultPreviewVideoUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.thumbnailAspect = thumbnailAspect;
        this.flags = flags != null ? flags : TemplateFlags.EMPTY_FLAGS;
    }

    // for Gson: fields missing from the JSON keep these defaults
    private TemplateModel() {
        // Gson fills fields from JSON after this runs. A template without max_photos or version
        // therefore gets 1, and a missing original, result or thumbnail aspect gets 1f.
        this(0L, null, false, 1, StubModel.DEFAULT_ASP, false, false, null, null, 0, RESULT_TYPE_IMAGE,
                false, null, 1, null, null, DEFAULT_ASPECT, null, DEFAULT_ASPECT, null, null,
                DEFAULT_ASPECT, TemplateFlags.EMPTY_FLAGS);
    }

    public TemplateModel(TemplateModel src) {
        // The copy shares the aspects and iws arrays with src instead of cloning them, so changing
        // an element in one shows in both.
        this(src.id, src.title, src.faceDetection, src.maxPhotos, src.aspects, src.animated, src.isPro,
                src.preview, src.legacyId, src.apiType, src.resultType, src.isNew, src.tutorial,
                src.version, src.iws, src.originalUrl, src.originalAspect, src.resultUrl,
                src.resultAspect, src.resultPreviewVideoUrl, src.thumbnailUrl, src.thumbnailAspect,
                src.flags);
        this.selectedVariant = src.selectedVariant;
    }

    public String getProcessingLegacyId() {
        // Example: with legacyId "a" and variant "b" selected, "b" runs; once the variant is set
        // back to null, "a" runs. getAnalyticId still reports legacyId either way.
        return selectedVariant != null ? selectedVariant : legacyId;
    }

    /**
     * Records the variant chosen for the result of the step at stepIndex; a single template has
     * only step 0.
     */
    public void setSelectedVariant(int stepIndex, String templateName) {
        // Any other step index is ignored, and the current variant stays in place.
        if (stepIndex == 0) {
            selectedVariant = templateName;
        }
    }

    public String getAnalyticId() {
        return legacyId;
    }

    /**
     * The aspects for the photo at index; photos past the last entry take the last one.
     */
    public float[] getAspectInMaxPhoto(int index) {
        // An empty table, the stub default, gives an empty aspect list instead of an index error.
        if (aspects.length == 0) {
            return new float[0];
        }
        // Clamps index into range: with two entries, index 5 gives aspects[1] and index -3 gives
        // aspects[0].
        return aspects[Math.max(0, Math.min(index, aspects.length - 1))];
    }

    public boolean isMultiTemplate() {
        // True for two or more photos; Gson's default of 1, or any value below it, makes a
        // single-photo template.
        return maxPhotos > 1;
    }

    public boolean isGifResult() {
        return resultType == RESULT_TYPE_GIF;
    }

    public boolean isVideoResult() {
        return resultType == RESULT_TYPE_VIDEO;
    }

    public boolean hasSound() {
        // The sound flag counts only for video results: resultType 2 with bits 2 gives true, while
        // resultType 0 with bits 2 gives false.
        return isVideoResult() && flags.hasSound;
    }

    public boolean hasNationsWarning() {
        return flags.nationsWarning;
    }

    /**
     * A template with web search queries opens the photo chooser on the web search tab.
     */
    public boolean isIWSTabDefault() {
        return !UtilsCommon.isEmptyArray(iws);
    }

    public String getCelebModeQuery() {
        // Only the first query is used; null or empty iws gives null, matching isIWSTabDefault
        // returning false.
        return UtilsCommon.isEmptyArray(iws) ? null : iws[0];
    }

    public String getPreviewUrl(Context context) {
        return preview;
    }

    public String getThumbnailUrl(Context context) {
        return TextUtils.isEmpty(thumbnailUrl) ? preview : thumbnailUrl;
    }

    /**
     * The thumbnail's own aspect when the url is the thumbnail, else the aspect of the result.
     */
    public float getThumbnailAspect(String url) {
        // A null url, or any url other than thumbnailUrl, takes resultAspect; this includes the
        // preview returned by getThumbnailUrl's fallback. The chosen value goes to
        // Utils.getValidAspect with 1f as the fallback.
        float aspect = url != null && url.equals(thumbnailUrl) ? thumbnailAspect : resultAspect;
        return Utils.getValidAspect(aspect, DEFAULT_ASPECT);
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !TextUtils.isEmpty(legacyId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass instead of instanceof, so a subclass instance never equals a plain
        // TemplateModel, even with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        TemplateModel that = (TemplateModel) o;
        // Title, flags, urls and selectedVariant play no part, so a copy with another variant
        // selected is still equal.
        return id == that.id && TextUtils.equals(legacyId, that.legacyId);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does, then mixes in legacyId,
        // matching the two fields equals compares.
        return (int) (id ^ (id >>> 32)) * 31 + (legacyId != null ? legacyId.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses write their own fields after these, and read them in the same order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads fields in exactly this order, so any field added, removed
        // or moved must change in both places together.
        out.writeLong(id);
        out.writeString(title);
        // Booleans are written as 1 or 0 and read back by comparing with 1.
        out.writeInt(faceDetection ? 1 : 0);
        out.writeInt(maxPhotos);
        // The row count goes first so the reader can size the outer array; each row then follows
        // as a length-prefixed float array.
        out.writeInt(aspects.length);
        for (float[] a : aspects) {
            out.writeFloatArray(a);
        }
        out.writeInt(animated ? 1 : 0);
        out.writeInt(isPro ? 1 : 0);
        out.writeString(preview);
        out.writeString(legacyId);
        out.writeInt(apiType);
        out.writeInt(resultType);
        out.writeInt(isNew ? 1 : 0);
        out.writeString(tutorial);
        out.writeInt(version);
        out.writeStringArray(iws);
        out.writeString(originalUrl);
        out.writeFloat(originalAspect);
        out.writeString(resultUrl);
        out.writeFloat(resultAspect);
        out.writeString(resultPreviewVideoUrl);
        out.writeString(thumbnailUrl);
        out.writeFloat(thumbnailAspect);
        // The int parameter flags shadows the field, so this.flags is needed to reach the
        // template's bits.
        out.writeInt(this.flags.bits);
        // Written here even though Gson skips this transient field, so a picked variant survives
        // passing the template between screens.
        out.writeString(selectedVariant);
    }

    protected TemplateModel(Parcel in, ClassLoader classLoader) {
        super(in.readLong(), TYPE);
        title = in.readString();
        faceDetection = in.readInt() == 1;
        maxPhotos = in.readInt();
        // A count of 0 gives an empty table, the same as the stub default.
        float[][] readAspects = new float[in.readInt()][];
        for (int i = 0; i < readAspects.length; i++) {
            readAspects[i] = in.createFloatArray();
        }
        aspects = readAspects;
        animated = in.readInt() == 1;
        isPro = in.readInt() == 1;
        preview = in.readString();
        legacyId = in.readString();
        apiType = in.readInt();
        resultType = in.readInt();
        isNew = in.readInt() == 1;
        tutorial = in.readString();
        version = in.readInt();
        iws = in.createStringArray();
        originalUrl = in.readString();
        originalAspect = in.readFloat();
        resultUrl = in.readString();
        resultAspect = in.readFloat();
        resultPreviewVideoUrl = in.readString();
        thumbnailUrl = in.readString();
        thumbnailAspect = in.readFloat();
        // Rebuilds the flags from the stored bits, so the boolean fields are derived again instead
        // of being read.
        flags = new TemplateFlags(in.readInt());
        selectedVariant = in.readString();
    }

    public static final ClassLoaderCreator<TemplateModel> CREATOR = new ClassLoaderCreator<TemplateModel>() {
        @Override
        public TemplateModel createFromParcel(Parcel source, ClassLoader loader) {
            // When the framework passes no loader, TemplateModel's own class loader is used.
            return new TemplateModel(source, loader == null ? TemplateModel.class.getClassLoader() : loader);
        }

        @Override
        public TemplateModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public TemplateModel[] newArray(int size) {
            return new TemplateModel[size];
        }
    };
}
