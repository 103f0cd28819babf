/*
 * Ad window activity that Score registers by class name; its creation defers entirely to
 * OffersWebView.
 */
package com.Tools;

import android.os.Bundle;

import com.waps.OffersWebView;

public class Newest extends OffersWebView
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
