package de.evlator.ui.dnd;

/**
 * What is being dragged. One payload can be offered in several types (app defined numbers); a
 * drop target asks for the types it understands.
 */
public interface DragData {

	boolean hasType(int pType);

	/**
	 * @return the payload in the given type, or null (or a marker value) when not offered
	 */
	Object getData(int pType);
}
