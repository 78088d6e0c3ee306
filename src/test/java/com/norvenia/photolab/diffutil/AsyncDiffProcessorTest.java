/*
 * Robolectric tests of AsyncDiffProcessor, a thread built from an earlier processor, a DiffUtil
 * callback and a listener. The first test checks that the listener gets the processor and a
 * result, and that the listener runs on the main looper's thread. The second checks that building
 * a processor interrupts an earlier one that is still running, but not one that has already
 * finished.
 */
package com.norvenia.photolab.diffutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)

public class AsyncDiffProcessorTest {

    /**
     * Items match by string equality and their contents always count as the same, so only inserts,
     * removals and moves can be reported, never changes.
     */
    private static DiffUtil.Callback diff(List<String> before, List<String> after) {
        return new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return before.size();
            }

            @Override
            public int getNewListSize() {
                return after.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPos, int newPos) {
                return before.get(oldPos).equals(after.get(newPos));
            }

            @Override
            public boolean areContentsTheSame(int oldPos, int newPos) {
                return true;
            }
        };
    }

    @Test
    public void diffRunsOffTheMainThreadAndReachesTheListenerOnIt() throws Exception {
        List<String> before = Arrays.asList("a", "b", "c");
        // From [a,b,c] to [a,c,d], DiffUtil reports "d" inserted at 3 and then "b" removed at 1,
        // because updates are dispatched from the end of the list backwards; that order gives
        // "+3x1" before "-1x1".
        List<String> after = Arrays.asList("a", "c", "d");
        // One-element arrays let the listener lambda record what it saw, since a lambda can only
        // capture effectively final locals.
        AsyncDiffProcessor[] seen = new AsyncDiffProcessor[1];
        Thread[] thread = new Thread[1];
        List<String> changes = new ArrayList<>();
        AsyncDiffProcessor processor = new AsyncDiffProcessor(null, diff(before, after), (p, result) -> {
            seen[0] = p;
            thread[0] = Thread.currentThread();
            result.dispatchUpdatesTo(new ListUpdateCallback() {
                public void onInserted(int position, int count) { changes.add("+" + position + "x" + count); }
                public void onRemoved(int position, int count) { changes.add("-" + position + "x" + count); }
                public void onMoved(int from, int to) { changes.add("m" + from + ">" + to); }
                public void onChanged(int position, int count, Object payload) { changes.add("c" + position); }
            });
        });
        processor.start();
        // join only waits for the diff thread; the listener is delivered on the main looper, so
        // idle must run before the asserts.
        processor.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(processor, seen[0]);
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        assertEquals(Arrays.asList("+3x1", "-1x1"), changes);
    }

    @Test
    public void aRunningPreviousProcessorIsInterruptedAndAFinishedOneIsNot() throws Exception {
        AsyncDiffProcessor finished = new AsyncDiffProcessor(null, diff(List.of(), List.of()), (p, r) -> { });
        finished.start();
        finished.join();
        // Building a processor on top of a finished one must leave the finished one's interrupt
        // flag clear.
        new AsyncDiffProcessor(finished, diff(List.of(), List.of()), (p, r) -> { });
        assertFalse(finished.isInterrupted());

        boolean[] interrupted = new boolean[1];
        // run is overridden to sleep for ten seconds, so this processor is still alive when the
        // next one is built; the catch records the interrupt.
        AsyncDiffProcessor running = new AsyncDiffProcessor(null, diff(List.of(), List.of()), (p, r) -> { }) {
            @Override
            public void run() {
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    interrupted[0] = true;
                }
            }
        };
        running.start();
        new AsyncDiffProcessor(running, diff(List.of(), List.of()), (p, r) -> { });
        // The five-second bound keeps the test from hanging if the interrupt never comes.
        running.join(5_000);
        assertTrue(interrupted[0]);
    }
}
