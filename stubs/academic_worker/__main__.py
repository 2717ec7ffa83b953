"""Stand-in for the app's Python asset worker, run as `python -m academic_worker`.

It speaks the worker side of src/main/proto/cn/norlator/worker/v1/worker.proto the way
WorkerProcessSupervisor expects: token on the first stdin line, one ready line on stdout, then
HealthService and AssetProcessingService on loopback. Needs Debian's python3-grpcio,
python3-protobuf and protobuf-compiler (/usr/bin/protoc generates the message classes at start).
"""
import argparse
import importlib
import pathlib
import signal
import subprocess
import sys
import tempfile
from concurrent import futures

import grpc

PROTOCOL = "1.0"
WORKER_NAME = "stub-worker"
PROTO_ROOT = pathlib.Path(__file__).resolve().parents[2] / "src" / "main" / "proto"
PROTO_FILE = "cn/norlator/worker/v1/worker.proto"


def load_messages(out_dir):
    subprocess.run(["/usr/bin/protoc", f"-I{PROTO_ROOT}", f"--python_out={out_dir}", PROTO_FILE],
                   check=True)
    sys.path.insert(0, out_dir)
    return importlib.import_module("cn.norlator.worker.v1.worker_pb2")


def log(message):
    print(f"academic_worker: {message}", file=sys.stderr, flush=True)


class Worker:
    def __init__(self, pb, token, args):
        self.pb = pb
        self.token = token
        self.staging_root = pathlib.Path(args.staging_root).resolve() if args.staging_root else None
        self.ffmpeg = args.ffmpeg

    def authorize(self, context):
        sent = dict(context.invocation_metadata()).get("x-academic-worker-token")
        if sent != self.token:
            context.abort(grpc.StatusCode.UNAUTHENTICATED, "worker token mismatch")

    def check(self, request, context):
        self.authorize(context)
        log(f"health check {request.context.request_id}")
        return self.pb.HealthResponse(ready=True, protocol_major=int(PROTOCOL.split(".")[0]))

    def process(self, request, context):
        self.authorize(context)
        log(f"process {request.context.request_id} {request.staged_input_id} "
            f"operations={list(request.operations)}")
        if self.staging_root is None:
            context.abort(grpc.StatusCode.FAILED_PRECONDITION, "no staging root")
        source = (self.staging_root / request.staged_input_id).resolve()
        if not request.staged_input_id or not source.is_relative_to(self.staging_root):
            context.abort(grpc.StatusCode.INVALID_ARGUMENT, "staged id leaves the staging root")
        if not source.is_file():
            context.abort(grpc.StatusCode.NOT_FOUND, "staged input is missing")
        outputs = []
        for operation in request.operations:
            if operation == self.pb.ASSET_OPERATION_EXTRACT_TEXT:
                try:
                    text = source.read_bytes().decode("utf-8")
                except UnicodeDecodeError:
                    context.abort(grpc.StatusCode.INVALID_ARGUMENT, "staged input is not UTF-8 text")
                output_id = request.staged_input_id + ".txt"
                (self.staging_root / output_id).write_text(text, encoding="utf-8")
            elif operation == self.pb.ASSET_OPERATION_EXTRACT_AUDIO:
                if not self.ffmpeg:
                    context.abort(grpc.StatusCode.FAILED_PRECONDITION, "no ffmpeg")
                output_id = request.staged_input_id + ".wav"
                result = subprocess.run(
                    [self.ffmpeg, "-y", "-loglevel", "error", "-i", str(source), "-vn",
                     "-ac", "1", "-ar", "16000", str(self.staging_root / output_id)],
                    capture_output=True, text=True)
                if result.returncode != 0:
                    context.abort(grpc.StatusCode.INVALID_ARGUMENT,
                                  "ffmpeg failed: " + result.stderr.strip()[-200:])
            else:
                context.abort(grpc.StatusCode.INVALID_ARGUMENT, f"unknown operation {operation}")
            outputs.append(output_id)
        return self.pb.StagedAssetResponse(staged_output_ids=outputs)


def main():
    parser = argparse.ArgumentParser(prog="academic_worker")
    parser.add_argument("--bind", required=True)
    parser.add_argument("--product", required=True)
    parser.add_argument("--protocol", required=True)
    parser.add_argument("--staging-root")
    parser.add_argument("--ffmpeg")
    parser.add_argument("--ffprobe")
    args = parser.parse_args()
    token = sys.stdin.readline().strip()
    # destroy() sends SIGTERM; leaving through SystemExit removes the generated classes.
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    with tempfile.TemporaryDirectory(prefix="academic-worker-") as generated:
        pb = load_messages(generated)
        worker = Worker(pb, token, args)
        server = grpc.server(futures.ThreadPoolExecutor(max_workers=4))
        server.add_generic_rpc_handlers([
            grpc.method_handlers_generic_handler("cn.norlator.worker.v1.HealthService", {
                "Check": grpc.unary_unary_rpc_method_handler(
                    worker.check, pb.HealthRequest.FromString,
                    pb.HealthResponse.SerializeToString)}),
            grpc.method_handlers_generic_handler("cn.norlator.worker.v1.AssetProcessingService", {
                "Process": grpc.unary_unary_rpc_method_handler(
                    worker.process, pb.StagedAssetRequest.FromString,
                    pb.StagedAssetResponse.SerializeToString)}),
        ])
        port = server.add_insecure_port(args.bind)
        server.start()
        log(f"serving {args.product} on {args.bind} (requested protocol {args.protocol})")
        print(f"ACADEMIC_HUB_WORKER_READY port={port} protocol={PROTOCOL} "
              f"worker={WORKER_NAME} product={args.product}", flush=True)
        server.wait_for_termination()


if __name__ == "__main__":
    main()
