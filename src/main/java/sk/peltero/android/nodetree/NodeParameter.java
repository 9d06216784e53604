/*
 * One XML attribute as a serializable name, value and namespace triple, which NodeData stores in
 * its parameters map under the attribute name.
 */
package sk.peltero.android.nodetree;

import java.io.Serializable;

public class NodeParameter implements Serializable {
	private static final long serialVersionUID = 2836351559442313279L;
	public String parameterName = "";
	public String parameterValue = "";
	public String parameterNamespace = "";

	/**
	 * Leaves all three fields as empty strings.
	 */
	public NodeParameter() {

	}

	public NodeParameter(String parameterName, String parameterValue,
			String parameterNamespace) {
		this.parameterName = parameterName;
		this.parameterValue = parameterValue;
		this.parameterNamespace = parameterNamespace;

	}
}
