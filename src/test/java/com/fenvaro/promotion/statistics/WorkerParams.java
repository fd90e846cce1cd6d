/*
 * Builds WorkerParameters by hand, so a test can construct a Worker and call doWork without
 * WorkManager. It passes a random id, the given input, no tags, zero counts, a single-thread
 * executor, the default coroutine dispatcher and null for the rest.
 */
package com.fenvaro.promotion.statistics;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlinx.coroutines.Dispatchers;

/** Parameters for running a Worker's doWork directly; a plain Worker reads only its input. */
final class WorkerParams {
    static WorkerParameters of(Data input) {
        return new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(), new WorkerParameters.RuntimeExtras(),
                0, 0, Executors.newSingleThreadExecutor(), Dispatchers.getDefault(), null, null, null, null);
    }
}
