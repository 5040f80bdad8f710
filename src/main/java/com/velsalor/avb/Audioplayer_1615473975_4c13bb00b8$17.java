package com.velsalor.avb;

/**
 * Fills the info fields from the fetched track info and then shows dialog 2. Dialog 3 is removed
 * first.
 */
final class Audioplayer_1615473975_4c13bb00b8$17
	implements MetadataCallback
{
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1615473975_4c13bb00b8.access$5300(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else
		{
			// The fields persist on the outer player, so they are blanked here to keep the
			// previous track's values from showing.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.uri;
		Audioplayer_1615473975_4c13bb00b8.access$5100(outer);
		outer.showTrackInfo = true;
		Audioplayer_1615473975_4c13bb00b8.access$5500(outer);
		outer.showDialog(2);
	}

	final Audioplayer_1615473975_4c13bb00b8 outer;
	final AudioItem item;

	Audioplayer_1615473975_4c13bb00b8$17(final Audioplayer_1615473975_4c13bb00b8 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
