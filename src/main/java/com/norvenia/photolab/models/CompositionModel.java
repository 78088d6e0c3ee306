/*
 * Builds a posted composition from a server document by reading each template id from the database
 * and wrapping each template as a step without photo slots. The TemplateModel fields are derived
 * from those steps: the first step gives the photo count, aspects and iws, and the last step gives
 * the animation flag, result type and flags. When there are no steps, fixed defaults are used
 * instead. The social counters and flags are copied from the document and stay mutable, and
 * setSelectedVariant passes through to the step at the given index. The copy constructor and the
 * Parcel constructor reproduce every field, and the parcel order must match writeToParcel.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A composition (combo) posted by a user: a chain of templates run one after another on the user's
 * photo, plus its social state (likes, comments, reposts, bookmark). source, tag and noAdPosition
 * tell where in the app the user found it.
 */
public class CompositionModel extends TemplateModel {

    /**
     * Matches '#' followed by letters, digits or underscores; in "#sun, #sea_2!" the captures are
     * "sun" and "sea_2".
     */
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    /**
     * Steps in run order; the list is never null.
     */
    public final ArrayList<CompositionStep> templateModels;
    /**
     * Null until set by a caller; hasTextModels treats both null and empty as no text.
     */
    public ArrayList<Bundle> textModels;
    public final String source;
    public final String tag;
    /**
     * The shorter constructor passes -1.
     */
    public final int noAdPosition;
    public final boolean celebMode;
    public final String celebQuery;
    public final String docShareUrl;

    public String description;
    public int likes;
    public boolean meLiked;
    public boolean meOwner;
    public boolean meBookmarked;
    public int amountComments;
    public int amountChildren;
    // set while the server may know a newer like/repost state than this copy
    public boolean outdated;

    public CompositionModel(Context context, CompositionAPI.Doc doc, String source) {
        // No tag, no ad position (-1) and celeb mode off.
        this(context, doc, source, null, -1, false, null);
    }

    public CompositionModel(Context context, CompositionAPI.Doc doc, String source, String tag,
                            int noAdPosition, boolean celebMode, String celebQuery) {
        // The steps are loaded before delegating, because the private constructor needs them to
        // compute the arguments of its super call.
        this(doc, loadSteps(context, doc), source, tag, noAdPosition, celebMode, celebQuery);
    }

    private CompositionModel(CompositionAPI.Doc doc, ArrayList<CompositionStep> steps, String source, String tag,
                             int noAdPosition, boolean celebMode, String celebQuery) {
        // Every value comes from the steps or the document: face detection is on if any step uses
        // it; photos come from the first step, as does the aspect list; animation, result type and
        // flags come from the last step. A resultAspect of zero or less falls back to
        // DEFAULT_ASPECT.
        super(doc.id, null, anyFaceDetection(steps), firstStepMaxPhotos(steps),
                steps.isEmpty() ? StubModel.DEFAULT_ASP : steps.get(0).aspects,
                !steps.isEmpty() && last(steps).animated, doc.isPro, doc.resultUrl,
                Long.toString(doc.id), 0, steps.isEmpty() ? RESULT_TYPE_IMAGE : last(steps).resultType,
                false, null, minVersion(steps), steps.isEmpty() ? null : steps.get(0).iws,
                null, DEFAULT_ASPECT, doc.resultUrl, doc.resultAspect > 0 ? doc.resultAspect : DEFAULT_ASPECT,
                null, doc.resultUrl, doc.resultAspect > 0 ? doc.resultAspect : DEFAULT_ASPECT,
                steps.isEmpty() ? TemplateFlags.EMPTY_FLAGS : last(steps).flags);
        // Keeps the same list that loadSteps built; setSelectedVariant later changes the steps
        // inside it.
        this.templateModels = steps;
        // A new composition from a document never has text models.
        this.textModels = null;
        this.source = source;
        this.tag = tag;
        this.noAdPosition = noAdPosition;
        this.celebMode = celebMode;
        this.celebQuery = celebQuery;
        this.docShareUrl = doc.shareUrl;
        this.description = doc.description;
        this.likes = doc.likes;
        this.meLiked = doc.meLiked;
        this.meOwner = doc.meOwner;
        this.meBookmarked = doc.meBookmarked;
        this.amountComments = doc.amountComments;
        this.amountChildren = doc.amountChildren;
    }

    /**
     * Copies both lists, but the steps and bundles inside them are the same objects as in src, so
     * changing a step through the copy also changes it in src.
     */
    public CompositionModel(CompositionModel src) {
        super(src);
        this.templateModels = new ArrayList<>(src.templateModels);
        this.textModels = src.textModels != null ? new ArrayList<>(src.textModels) : null;
        this.source = src.source;
        this.tag = src.tag;
        this.noAdPosition = src.noAdPosition;
        this.celebMode = src.celebMode;
        this.celebQuery = src.celebQuery;
        this.docShareUrl = src.docShareUrl;
        this.description = src.description;
        this.likes = src.likes;
        this.meLiked = src.meLiked;
        this.meOwner = src.meOwner;
        this.meBookmarked = src.meBookmarked;
        this.amountComments = src.amountComments;
        this.amountChildren = src.amountChildren;
        // Copied here, whereas the document constructor leaves it false.
        this.outdated = src.outdated;
    }

    /**
     * The steps, one per template id of the document, with the templates read from the database.
     * Steps start without photo slots: the first takes the user's photos, later ones the previous
     * result.
     */
    private static ArrayList<CompositionStep> loadSteps(Context context, CompositionAPI.Doc doc) {
        // With no template ids this returns an empty list, so the composition gets the default
        // values shown in the super call above.
        ArrayList<CompositionStep> steps = new ArrayList<>();
        if (doc.templateIds == null) {
            return steps;
        }
        DbHelper dbHelper = new DbHelper(context);
        for (Integer id : doc.templateIds) {
            // Null ids are skipped, and so are ids with no template in the database, which means
            // the result can hold fewer steps than doc.templateIds.
            if (id == null) continue;
            TemplateModel template = dbHelper.getTemplateById(id);
            if (template != null) {
                // Each step starts with an empty slot list.
                steps.add(new CompositionStep(template, new ArrayList<CropNRotateModel>()));
            }
        }
        return steps;
    }

    /**
     * The list must not be empty; every caller checks isEmpty first.
     */
    private static CompositionStep last(List<CompositionStep> steps) {
        return steps.get(steps.size() - 1);
    }

    private static boolean anyFaceDetection(List<CompositionStep> steps) {
        for (CompositionStep step : steps) {
            if (step.faceDetection) return true;
        }
        return false;
    }

    private static int firstStepMaxPhotos(List<CompositionStep> steps) {
        // Never less than 1; for example, a first step with maxPhotos 0 gives 1.
        return steps.isEmpty() ? 1 : Math.max(1, steps.get(0).maxPhotos);
    }

    private static int minVersion(List<CompositionStep> steps) {
        // Takes the lowest version over all steps; for versions 5, 3 and 4 it returns 3.
        int version = Integer.MAX_VALUE;
        for (CompositionStep step : steps) {
            version = Math.min(version, step.version);
        }
        // An empty list would otherwise leave Integer.MAX_VALUE, so it returns 1 instead.
        return steps.isEmpty() ? 1 : version;
    }

    @Override
    public String getAnalyticId() {
        // The document id written in decimal.
        return Long.toString(id);
    }

    @Override
    public String getCelebModeQuery() {
        // With celeb mode on, this returns celebQuery even when that value is null.
        return celebMode ? celebQuery : super.getCelebModeQuery();
    }

    @Override
    public void setSelectedVariant(int stepIndex, String templateName) {
        // An index out of range is ignored; otherwise the variant is set on slot 0 of that step.
        if (stepIndex >= 0 && stepIndex < templateModels.size()) {
            templateModels.get(stepIndex).setSelectedVariant(0, templateName);
        }
    }

    public boolean hasTextModels() {
        return !UtilsCommon.isEmpty(textModels);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The hashtags of the description, in order, without the '#'.
     */
    public ArrayList<CompositionAPI.Tag> getDescriptionTags() {
        // A null description gives an empty list.
        ArrayList<CompositionAPI.Tag> tags = new ArrayList<>();
        if (description == null) {
            return tags;
        }
        Matcher matcher = HASHTAG.matcher(description);
        while (matcher.find()) {
            CompositionAPI.Tag tag = new CompositionAPI.Tag();
            tag.term = matcher.group(1);
            tags.add(tag);
        }
        return tags;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass fields go first, then this class's fields in exactly the order the Parcel
        // constructor reads them.
        super.writeToParcel(out, flags);
        UtilsCommon.writeArrayList(out, templateModels, flags);
        UtilsCommon.writeArrayList(out, textModels, flags);
        out.writeString(source);
        out.writeString(tag);
        out.writeInt(noAdPosition);
        out.writeInt(celebMode ? 1 : 0);
        out.writeString(celebQuery);
        out.writeString(docShareUrl);
        out.writeString(description);
        out.writeInt(likes);
        out.writeInt(meLiked ? 1 : 0);
        out.writeInt(meOwner ? 1 : 0);
        out.writeInt(meBookmarked ? 1 : 0);
        out.writeInt(amountComments);
        out.writeInt(amountChildren);
        out.writeInt(outdated ? 1 : 0);
    }

    protected CompositionModel(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);
        ArrayList<CompositionStep> steps = UtilsCommon.readArrayList(in, classLoader);
        // A null list read from the parcel becomes an empty one, so templateModels stays non-null;
        // textModels can still be null.
        this.templateModels = steps != null ? steps : new ArrayList<CompositionStep>();
        this.textModels = UtilsCommon.readArrayList(in, classLoader);
        this.source = in.readString();
        this.tag = in.readString();
        this.noAdPosition = in.readInt();
        this.celebMode = in.readInt() == 1;
        this.celebQuery = in.readString();
        this.docShareUrl = in.readString();
        this.description = in.readString();
        this.likes = in.readInt();
        this.meLiked = in.readInt() == 1;
        this.meOwner = in.readInt() == 1;
        this.meBookmarked = in.readInt() == 1;
        this.amountComments = in.readInt();
        this.amountChildren = in.readInt();
        this.outdated = in.readInt() == 1;
    }

    public static final ClassLoaderCreator<CompositionModel> CREATOR = new ClassLoaderCreator<CompositionModel>() {
        @Override
        public CompositionModel createFromParcel(Parcel source, ClassLoader loader) {
            // A null loader is replaced by this class's own loader so the nested steps can be
            // read.
            return new CompositionModel(source, loader == null ? CompositionModel.class.getClassLoader() : loader);
        }

        @Override
        public CompositionModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public CompositionModel[] newArray(int size) {
            return new CompositionModel[size];
        }
    };
}
