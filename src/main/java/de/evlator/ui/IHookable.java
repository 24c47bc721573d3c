package de.evlator.ui;

/**
 * A view whose live content can be handed over to another view of the same kind, e.g. when a
 * screen is replaced by a new instance: the old view gives up its content with {@link #unhook()}
 * and the new one takes it with {@link #hook(Object)}.
 */
public interface IHookable {

	/**
	 * Detaches the content from this view and returns it; this view no longer uses it afterwards.
	 */
	Object unhook();

	/**
	 * Takes over content previously returned by {@link #unhook()}; null means nothing to take.
	 */
	void hook(Object pContent);
}
