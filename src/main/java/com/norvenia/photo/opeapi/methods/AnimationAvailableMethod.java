package com.norvenia.photo.opeapi.methods;

/**
 * A method whose result can be animated; a watermark is chained only after a still result.
 */
public abstract class AnimationAvailableMethod extends BaseMethod {
    public final boolean animated;

    public AnimationAvailableMethod(String name, String templateName, boolean animated) {
        super(name);
        this.animated = animated;
        putParam("template_name", templateName);
        if (animated) {
            putParam("animated", 1);
        }
    }
}
