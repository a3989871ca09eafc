/*
 * Covers SettableApiFuture's completion rules, plus BatchingSettings' defaults, equality and
 * builder checks. Listeners are registered with a recording executor, so the ran list shows each
 * listener going through the executor and when it fired relative to completion.
 */
package com.fennotix.mirror.basic.jub.concurrent.batch;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fennotix.mirror.basic.jub.concurrent.batch.batching.BatchingSettings;
import com.fennotix.mirror.basic.jub.concurrent.batch.batching.future.SettableApiFuture;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class BatchingTest {

    private final List<String> ran = new CopyOnWriteArrayList<>();

    /** Runs the listener at once and records that it went through it. */
    private final Executor recording = command -> {
        // The marker is added before the command runs, so each listener shows up as "via executor"
        // followed by its own entry.
        ran.add("via executor");
        command.run();
    };

    @Test
    void settableFutureCompletesOnceRunsListenersAndKeepsElement() throws Exception {
        // order-1 is attached as the element and can still be read after completion.
        SettableApiFuture<String> future = SettableApiFuture.create("order-1");
        future.addListener(() -> ran.add("early"), recording);
        // Registering on an incomplete future runs nothing yet.
        assertThat(ran).isEmpty();
        // A timed get on an incomplete future throws TimeoutException instead of blocking.
        assertThatThrownBy(() -> future.get(10, TimeUnit.MILLISECONDS)).isInstanceOf(TimeoutException.class);

        // Only the first completion counts: the later set and setException return false and leave
        // the value as ok.
        assertThat(future.set("ok")).isTrue();
        assertThat(future.set("again")).isFalse();
        assertThat(future.setException(new IllegalStateException())).isFalse();
        assertThat(future.get()).isEqualTo("ok");
        assertThat(future.isDone()).isTrue();
        assertThat(future.getElement()).isEqualTo("order-1");

        // added after completion: runs at once
        future.addListener(() -> ran.add("late"), recording);
        // Two listener runs in all: early when set completed the future, late at once on
        // registration.
        assertThat(ran).containsExactly("via executor", "early", "via executor", "late");
    }

    @Test
    void settableFutureFailsOrIsCancelled() {
        SettableApiFuture<String> failed = SettableApiFuture.create();
        failed.addListener(() -> ran.add("failed"), recording);
        IllegalStateException cause = new IllegalStateException("batch failed");
        assertThat(failed.setException(cause)).isTrue();
        // The cause given to setException comes back wrapped in ExecutionException.
        assertThatThrownBy(failed::get).isInstanceOf(ExecutionException.class).hasCause(cause);

        SettableApiFuture<String> cancelled = SettableApiFuture.create();
        cancelled.addListener(() -> ran.add("cancelled"), recording);
        // cancel(false) is a completion, so the later set is refused, get throws
        // CancellationException, and the listener has already run.
        assertThat(cancelled.cancel(false)).isTrue();
        assertThat(cancelled.set("late")).isFalse();
        assertThatThrownBy(cancelled::get).isInstanceOf(CancellationException.class);
        assertThat(ran).containsExactly("via executor", "failed", "via executor", "cancelled");
    }

    @Test
    void batchingSettingsDefaultsAndThresholdChecks() {
        BatchingSettings settings = BatchingSettings.newBuilder().build();
        // An empty builder yields 1 for the element count, request byte and delay thresholds, and
        // leaves batching enabled.
        assertThat(settings.getElementCountThreshold()).isEqualTo(1L);
        assertThat(settings.getRequestByteThreshold()).isEqualTo(1L);
        assertThat(settings.getDelayThreshold()).isEqualTo(1);
        assertThat(settings.getIsEnabled()).isTrue();

        // the random names differ, but take no part in equality
        assertThat(BatchingSettings.newBuilder().build()).isEqualTo(settings).hasSameHashCodeAs(settings);

        // toBuilder copies every field including the name. A null request byte threshold passes
        // build, while -1 below fails.
        BatchingSettings changed = settings.toBuilder().setElementCountThreshold(100L).setRequestByteThreshold(null)
                .build();
        assertThat(changed.getName()).isEqualTo(settings.getName());
        assertThat(changed).isNotEqualTo(settings);

        // Zero is refused for element count and delay, and -1 for request bytes, each with the
        // field's name in the message.
        assertThatThrownBy(() -> BatchingSettings.newBuilder().setElementCountThreshold(0L).build())
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("elementCountThreshold");
        assertThatThrownBy(() -> settings.toBuilder().setRequestByteThreshold(-1L).build())
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("requestByteThreshold");
        assertThatThrownBy(() -> BatchingSettings.newBuilder().setDelayThreshold(0).build())
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("delayThreshold");
        // setName refuses the empty name at once, before build is reached.
        assertThatThrownBy(() -> BatchingSettings.newBuilder().setName("")).isInstanceOf(NullPointerException.class);
    }
}
