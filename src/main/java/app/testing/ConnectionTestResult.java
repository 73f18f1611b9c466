/*
 * Lombok builder holding a connection test's cluster context, Result and test size, plus a failed
 * index that defaults to -1 when not set.
 */
package app.testing;

import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.result.Result;

import lombok.Builder;
import lombok.Getter;

@Builder
public final class ConnectionTestResult<T> {

    @Getter
    private ClusterContext clusterContext;
    @Getter
    private final Result<T> kafkaResult;
    @Getter
    private final int testSize;
    @Builder.Default
    private final int failedIndex = -1;
}
