package com.velsalor.avb;

/**
 * Uses the same values as a null track info, but access$5500 runs here before the fields are
 * filled rather than after.
 */
final class Audioplayer_1615473975_4c13bb00b8$18
	implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1615473975_4c13bb00b8.access$5300(outer);
		Audioplayer_1615473975_4c13bb00b8.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoUrl = item.uri;
		Audioplayer_1615473975_4c13bb00b8.access$5100(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}

	final Audioplayer_1615473975_4c13bb00b8 outer;
	final AudioItem item;

	Audioplayer_1615473975_4c13bb00b8$18(final Audioplayer_1615473975_4c13bb00b8 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
