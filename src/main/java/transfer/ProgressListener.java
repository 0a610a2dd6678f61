package transfer;

/** Receives the progress of a transfer in bytes. */
public interface ProgressListener {
    void onProgress(Transfer transfer, long completed, long total);
}
