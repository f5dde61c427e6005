package eldevan;

/**
 * The outcome of an operation that changes an object.
 */
public class Result {

	public enum Status {
		Committed
	}

	private Status status;

	public Result(Status status) {
		this.status = status;
	}
}
