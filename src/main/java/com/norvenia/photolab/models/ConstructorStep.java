/*
 * Extends a composition step with an id and an active flag. The constructor copies the source
 * step's slot list and server options. equals and hashCode add uniqueId to the superclass
 * comparison. Both new fields are parcelled after the superclass data.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;

/**
 * A step of the constructor: a composition step with an id unique within its constructor model,
 * which the user may hide without deleting it.
 */
public class ConstructorStep extends CompositionStep {

    public final int uniqueId;
    /**
     * New steps start active.
     */
    private boolean active = true;

    public ConstructorStep(CompositionStep step, int uniqueId) {
        // Copies the slot list so that adding or removing slots here leaves the source step's list
        // alone; the slot objects themselves are shared.
        super(step, new java.util.ArrayList<>(step.contents));
        // The super constructor starts with an empty bundle, so the source step's options are
        // copied in here.
        this.outOptions.putAll(step.outOptions);
        this.uniqueId = uniqueId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // steps of one template differ by their unique id
    @Override
    public boolean equals(Object o) {
        return o instanceof ConstructorStep && super.equals(o) && uniqueId == ((ConstructorStep) o).uniqueId;
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with uniqueId, so steps that are equal under equals also
        // hash the same.
        return super.hashCode() * 31 + uniqueId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(uniqueId);
        // Written after all the superclass data, in the same order the Parcel constructor reads it
        // back.
        out.writeInt(active ? 1 : 0);
    }

    protected ConstructorStep(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);
        this.uniqueId = in.readInt();
        this.active = in.readInt() == 1;
    }

    public static final ClassLoaderCreator<ConstructorStep> CREATOR = new ClassLoaderCreator<ConstructorStep>() {
        @Override
        public ConstructorStep createFromParcel(Parcel source, ClassLoader loader) {
            return new ConstructorStep(source, loader == null ? ConstructorStep.class.getClassLoader() : loader);
        }

        @Override
        public ConstructorStep createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ConstructorStep[] newArray(int size) {
            return new ConstructorStep[size];
        }
    };
}
