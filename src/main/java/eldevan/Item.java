package eldevan;

/**
 * One attribute of a create or an update: its name, what to do with it, and its value.
 */
public class Item {

	public enum Operation {
		Add,
		Remove,
		Set
	}

	private String name;
	private Operation operation;
	private Object value;

	public Item(String name, Operation operation, Object value) {
		this.name = name;
		this.operation = operation;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Operation getOperation() {
		return operation;
	}

	public Object getValue() {
		return value;
	}
}
