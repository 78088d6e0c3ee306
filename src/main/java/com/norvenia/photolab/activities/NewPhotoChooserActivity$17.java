/*
 * Finishes chooser initialisation once a transition stops, whether it ends or is cancelled, but
 * only when the app bar layout and the delayed init runnable are both set. The listener then
 * removes itself, and it ignores start, pause and resume.
 */
package com.norvenia.photolab.activities;

import android.transition.Transition;

public class NewPhotoChooserActivity$17 implements Transition.TransitionListener {
        public final NewPhotoChooserActivity outer$;

        public NewPhotoChooserActivity$17(NewPhotoChooserActivity activity) {
            outer$ = activity;
        }

        @Override
        public void onTransitionStart(Transition transition) {

        }

        @Override
        public void onTransitionEnd(Transition transition) {
            if (outer$.mAppBarLayout != null && outer$.mDelayedInitRunnable != null) {
                outer$.onInitComplete();
            }
            // Detaching here keeps a later run of the same transition from calling onInitComplete
            // again.
            transition.removeListener(this);
        }

        @Override
        public void onTransitionCancel(Transition transition) {
            if (outer$.mAppBarLayout != null && outer$.mDelayedInitRunnable != null) {
                outer$.onInitComplete();
            }
            transition.removeListener(this);
        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    }
