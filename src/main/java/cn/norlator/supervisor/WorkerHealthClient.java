/*
 * Runs a blocking gRPC health check against a worker on the loopback address. It uses the same
 * setup as the asset client: one plaintext channel whose calls all carry the token header. It also
 * releases the channel in close the same way, which must run last.
 */
package cn.norlator.supervisor;

import cn.norlator.core.ProductId;
import cn.norlator.worker.v1.HealthRequest;
import cn.norlator.worker.v1.HealthResponse;
import cn.norlator.worker.v1.HealthServiceGrpc;
import cn.norlator.worker.v1.Product;
import cn.norlator.worker.v1.RequestContext;

import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.MetadataUtils;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Minimal blocking HealthService client for Supervisor monitoring. */
final class WorkerHealthClient implements AutoCloseable {
    /**
     * Header name must match the one WorkerAssetClient uses, since both send the same token to the
     * worker.
     */
    private static final Metadata.Key<String> TOKEN_HEADER =
            Metadata.Key.of("x-academic-worker-token", Metadata.ASCII_STRING_MARSHALLER);
    private final ManagedChannel channel;
    private final HealthServiceGrpc.HealthServiceBlockingStub stub;

    /**
     * Replies larger than maxMessageBytes fail the call instead of being read.
     */
    WorkerHealthClient(int port, String token, int maxMessageBytes) {
        channel = NettyChannelBuilder.forAddress("127.0.0.1", port)
                .usePlaintext()
                .maxInboundMessageSize(maxMessageBytes)
                .build();
        Metadata metadata = new Metadata();
        metadata.put(TOKEN_HEADER, token);
        stub = HealthServiceGrpc.newBlockingStub(
                ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(metadata)));
    }

    HealthResponse check(ProductId product, String protocolVersion, Duration timeout) {
        // A non-STUDENT product, null included, maps to PRODUCT_CAPTION; request ids are random
        // and prefixed "health-".
        RequestContext context = RequestContext.newBuilder()
                .setRequestId("health-" + UUID.randomUUID())
                .setProduct(product == ProductId.STUDENT
                        ? Product.PRODUCT_STUDENT : Product.PRODUCT_CAPTION)
                .setLocale("und")
                .setDeadlineMs(timeout.toMillis())
                .setProtocolVersion(protocolVersion)
                .build();
        // The timeout is sent in the context and also enforced as the call deadline; when it
        // expires, the blocking check throws instead of returning.
        return stub.withDeadlineAfter(timeout.toMillis(), TimeUnit.MILLISECONDS)
                .check(HealthRequest.newBuilder().setContext(context).build());
    }

    @Override
    public void close() {
        // In-flight calls are cancelled first, then termination is awaited for at most 2 seconds,
        // with an interrupt re-flagged on the thread.
        channel.shutdownNow();
        try {
            channel.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
