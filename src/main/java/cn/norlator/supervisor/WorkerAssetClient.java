/*
 * Sends staged-asset processing requests to a worker over a plaintext gRPC channel on the loopback
 * address, using a blocking stub. The constructor opens one channel and wraps it with an
 * interceptor that adds the token header to every call made through the stub. Each process call
 * builds a fresh request context and applies the same timeout twice: as a field in the context and
 * as the call deadline. close shuts the channel down, so the client cannot be used afterwards.
 */
package cn.norlator.supervisor;

import cn.norlator.core.ProductId;
import cn.norlator.worker.v1.AssetOperation;
import cn.norlator.worker.v1.AssetProcessingServiceGrpc;
import cn.norlator.worker.v1.Product;
import cn.norlator.worker.v1.RequestContext;
import cn.norlator.worker.v1.StagedAssetRequest;
import cn.norlator.worker.v1.StagedAssetResponse;

import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.MetadataUtils;

import java.time.Duration;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Client for worker-owned staged asset processing. */
final class WorkerAssetClient implements AutoCloseable {
    /**
     * Metadata key that carries the token on each call; WorkerHealthClient sends the token under
     * the same name.
     */
    private static final Metadata.Key<String> TOKEN_HEADER =
            Metadata.Key.of("x-academic-worker-token", Metadata.ASCII_STRING_MARSHALLER);
    private final ManagedChannel channel;
    private final AssetProcessingServiceGrpc.AssetProcessingServiceBlockingStub stub;

    /**
     * maxMessageBytes limits the size of responses the channel will accept, so a larger reply
     * fails the call instead of being read.
     */
    WorkerAssetClient(int port, String token, int maxMessageBytes) {
        channel = NettyChannelBuilder.forAddress("127.0.0.1", port).usePlaintext()
                .maxInboundMessageSize(maxMessageBytes).build();
        Metadata metadata = new Metadata();
        metadata.put(TOKEN_HEADER, token);
        stub = AssetProcessingServiceGrpc.newBlockingStub(
                ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(metadata)));
    }

    StagedAssetResponse process(ProductId product,
                                String protocolVersion,
                                String stagedInputId,
                                String originalName,
                                Collection<AssetOperation> operations,
                                Duration timeout) {
        // Any product other than STUDENT, including null, is sent as PRODUCT_CAPTION. Each call
        // gets a new random request id with an "asset-" prefix.
        RequestContext context = RequestContext.newBuilder()
                .setRequestId("asset-" + UUID.randomUUID())
                .setProduct(product == ProductId.STUDENT
                        ? Product.PRODUCT_STUDENT : Product.PRODUCT_CAPTION)
                .setLocale("und").setDeadlineMs(timeout.toMillis())
                .setProtocolVersion(protocolVersion).build();
        StagedAssetRequest request = StagedAssetRequest.newBuilder()
                .setContext(context).setStagedInputId(stagedInputId)
                .setOriginalName(originalName).addAllOperations(operations).build();
        // The deadline is set on a per-call derived stub, so the shared stub never keeps a
        // deadline; a timeout of 1500 ms gives both deadlineMs 1500 and a 1500 ms call deadline.
        return stub.withDeadlineAfter(timeout.toMillis(), TimeUnit.MILLISECONDS).process(request);
    }

    @Override public void close() {
        // shutdownNow cancels in-flight calls, then close waits at most 2 seconds; if that wait is
        // interrupted, the flag is restored for the caller.
        channel.shutdownNow();
        try { channel.awaitTermination(2, TimeUnit.SECONDS); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }
}
