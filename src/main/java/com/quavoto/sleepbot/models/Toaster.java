/*
 * Shows Android toast messages, either at once through the static helpers or later by posting a
 * Toaster to a Handler, so the toast is made when that Handler runs it. An instance keeps a
 * context and its text; the int constructor resolves a string resource at construction time.
 */
package com.quavoto.sleepbot.models;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class Toaster implements Runnable
{
	Context context;
	String data;
	
	public Toaster(Context context, String data)
	{
		this.context = context;
		this.data = data;
	}//constructor
	
	public Toaster(Context context, int data)
	{
		this.context = context;
		this.data = context.getString(data);
	}//constructor
	
	/**
	 * Always shows the stored text as a short toast.
	 */
	@Override
	public void run()
	{
		showShortToast(data);
	}//run
	
	/**
	 * Only builds the toast; the caller must call show().
	 */
	public Toast makeToast(boolean isShort)
	{
		return Toast.makeText(context, data, (isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG));
	}//makeToast
	
	/**
	 * The instance methods show their argument, not the stored data.
	 */
	public void showShortToast(String data)
	{
		Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
	}//showShortToast
	
	public void showLongToast(String data)
	{
		Toast.makeText(context, data, Toast.LENGTH_LONG).show();
	}//showLongToast
	
	// public methods
	
	public static void showShortToast(Context context, String data)
	{
		Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
	}//showShortToast
	
	public static void showShortToast(Context context, int data)
	{
		Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
	}//showShortToast
	
	public static void showLongToast(Context context, String data)
	{
		Toast.makeText(context, data, Toast.LENGTH_LONG).show();
	}//showLongToast
	
	public static void showLongToast(Context context, int data)
	{
		Toast.makeText(context, data, Toast.LENGTH_LONG).show();
	}//showLongToast
	
	// threads
	public static void showShortToast(Context context, int data, Handler mHandler)
	{
		// The resource string is resolved now, but the toast appears only when the Handler runs
		// the posted Toaster.
		mHandler.post(new Toaster(context, data));
	}//showShortToast
	public static void showShortToast(Context context, String data, Handler mHandler)
	{
		mHandler.post(new Toaster(context, data));
	}//showShortToast
	
}//Toaster
