package transfer;

/** A transfer whose progress a ProgressListener receives. */
public interface Transfer {
}
