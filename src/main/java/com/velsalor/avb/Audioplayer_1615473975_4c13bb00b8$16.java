package com.velsalor.avb;

/**
 * Keeps the item the fetch was started for and hands the metadata to the outer player together
 * with that item.
 */
final class Audioplayer_1615473975_4c13bb00b8$16
	implements StreamMetadataFetcher.Callback
{
	@Override
	public final void onMetadata(StreamMetadata streamMetadata)
	{
		Audioplayer_1615473975_4c13bb00b8.access$3300(outer, item, streamMetadata);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// only the messages for codes -3 and -1 are kept
		switch (code)
		{
		case -2: 
		default:
			break;

		case -3: 
		case -1: 
			// Each kept message overwrites the previous one.
			outer.metadataError = message;
			break;
		}
	}
	final Audioplayer_1615473975_4c13bb00b8 outer;
	final AudioItem item;

	Audioplayer_1615473975_4c13bb00b8$16(final Audioplayer_1615473975_4c13bb00b8 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

}
