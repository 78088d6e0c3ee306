package com.norvenia.photolab.models;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.client.CompositionAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed item that is a posted composition: {"doc": {...}} in the feed JSON. templates are the
 * templates of its steps, filled in after loading.
 */
public class DocModel extends TypedContent {

    public static final String TYPE = "doc";

    @SerializedName("doc")
    public final CompositionAPI.Doc doc;
    public transient List<TemplateModel> templates;

    // for Gson
    private DocModel() {
        this(null);
    }

    public DocModel(CompositionAPI.Doc doc) {
        super(doc != null ? doc.id : 0L, TYPE);
        this.doc = doc;
    }

    /**
     * The feed items of loaded documents, each with the document's id; entries without a document
     * are dropped.
     */
    public static List<TypedContent> docListToModels(List<DocModel> docs) {
        List<TypedContent> models = new ArrayList<>(docs == null ? 0 : docs.size());
        if (docs == null) {
            return models;
        }
        for (DocModel docModel : docs) {
            if (docModel == null || docModel.doc == null) continue;
            DocModel model = new DocModel(docModel.doc);
            model.templates = docModel.templates;
            models.add(model);
        }
        return models;
    }
}
