package com.selsabex.selsabex;

import android.app.Application;
import android.net.Uri;

import com.selsabex.selsabex.stencil.Stencil;

/**
 * Application class. Holds the app-wide preview stencil and the URI of the stored stencil it
 * came from.
 */
public class App extends Application
{
	private static App sInstance = null;

	private Stencil mPreviewStencil = null;
	private Uri mPreviewStencilUri = null;

	public static App current()
	{
		return sInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;
	}

	public Stencil getPreviewStencil()
	{
		return mPreviewStencil;
	}

	public void setPreviewStencil(Stencil stencil)
	{
		mPreviewStencil = stencil;
	}

	/**
	 * Loads the stored stencil at uri as the preview; null clears it.
	 */
	public void setPreviewStencil(Uri uri)
	{
		mPreviewStencil = uri != null ? Stencil.fromUri(this, uri) : null;
	}

	public void setPreviewStencilUri(Uri uri)
	{
		mPreviewStencilUri = uri;
	}

	public void setPreviewStencilUri(String uri)
	{
		mPreviewStencilUri = uri != null ? Uri.parse(uri) : null;
	}

	public String getPreviewStencilUriAsString()
	{
		return mPreviewStencilUri != null ? mPreviewStencilUri.toString() : null;
	}
}
