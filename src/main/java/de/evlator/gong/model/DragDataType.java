package de.evlator.gong.model;

/**
 * Drag data of the channel group editor offers its payload under these types.
 */
public interface DragDataType
{
	/**
	 * A channel id (Long), -1 when the dragged item is no channel.
	 */
	int TYPE_CHANNEL = 1;
	/**
	 * A combined id of a channel inside a group (Long, bit 63 set).
	 */
	int TYPE_GROUP_CHANNEL = 2;
	/**
	 * A channel group id (Long).
	 */
	int TYPE_CHANNEL_GROUP = 3;
}
