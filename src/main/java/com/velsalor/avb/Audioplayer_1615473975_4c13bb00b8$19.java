package com.velsalor.avb;

import android.widget.Toast;

final class Audioplayer_1615473975_4c13bb00b8$19
	implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1615473975_4c13bb00b8 outer;

	Audioplayer_1615473975_4c13bb00b8$19(final Audioplayer_1615473975_4c13bb00b8 outer)
	{
		this.outer = outer;
	}
}
