/*
 * Lazily created holder for the screen-capture projection. The projection sits in a static field,
 * so every instance shares it. A null projection means capture is not running, and stopProjection
 * both stops the projection and clears it.
 */
package com.belnenex.mirror;

import android.media.projection.MediaProjection;

public class MirrorManager {
	
	private static MediaProjection projection;
	private static MirrorManager instance=null;
	
	public static MirrorManager getInstance()
	{
		if(instance==null)
			instance=new MirrorManager();
		return instance;
	}
	public void setMediaProjection(MediaProjection p)
	{
		projection=p;
	}
	public MediaProjection getProjection()
	{
		return projection;
	}
	public boolean isRunning()
	{
		return projection!=null;
	}
	public void stopProjection()
	{
		if(projection!=null)
		{
			projection.stop();
			projection=null;
		}
	}
}
