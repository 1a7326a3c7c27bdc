/*
 * Checked exception that ResponseParser getters raise when a requested node is absent.
 */
package jaldaRo;

public class NodeNotFoundException extends Exception {

	public NodeNotFoundException() {
		super("Node Not Found!");
	}
}
