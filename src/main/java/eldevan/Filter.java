package eldevan;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter for iterate: either a list of terms, or one term comparing a property with a value.
 */
public class Filter {

	public enum Operator {
		EQ
	}

	private List<Filter> filters = new ArrayList<Filter>();
	private String property;
	private Operator op;
	private Object value;

	public Filter(List<Filter> filters) {
		this.filters = filters;
	}

	public Filter(String property, Operator op, Object value) {
		this.property = property;
		this.op = op;
		this.value = value;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public String getProperty() {
		return property;
	}

	public Operator getOp() {
		return op;
	}

	public Object getValue() {
		return value;
	}
}
