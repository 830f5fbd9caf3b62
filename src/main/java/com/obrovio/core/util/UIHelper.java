/*
 * Static UI helpers for toasts and for building alert, confirm and progress dialogs. A single
 * blocking progress dialog is tracked in a static field, so showProgressDialog and
 * dismissProgressDialog are meant to be called in pairs.
 */
package com.obrovio.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

public class UIHelper
{
	 /**
	  * Holds only the most recently shown progress dialog; showing another one replaces the
	  * reference.
	  */
	 static ProgressDialog mProgressDlg; 
	/**
	 * Fade duration in milliseconds for the view animations below; it is public and mutable, so a
	 * change affects later calls.
	 */
	public static long AnimationTime = 200;
	
    public static synchronized void webViewOut(final View view, Activity activity) {

    	try {
    		// Fades from fully opaque to fully transparent over AnimationTime milliseconds.
    		final Animation animation = new AlphaAnimation(1.0f, 0.0f);
    		animation.setDuration(AnimationTime);
    		
    		Runnable uiTask = new Runnable() { public void run() {

    			view.startAnimation(animation);
    			view.setVisibility(View.GONE);
    		}};
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    }

    public static synchronized void webViewIn(final View view, Activity activity) {

    	try {
    		// The reverse fade, from transparent to opaque.
    		final Animation animation = new AlphaAnimation(0.0f, 1.0f);
    		animation.setDuration(AnimationTime);
    		
    		Runnable uiTask = new Runnable() { public void run() {

    			view.startAnimation(animation);
    			view.setVisibility(View.VISIBLE);
    		}};
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Not cancelable, so the back key and outside taps cannot close it; dismissProgressDialog is
     * how it is closed.
     */
    public static void showProgressDialog(Context context, String title, String message) {
    	
    	mProgressDlg = new ProgressDialog(context);
    	mProgressDlg.setCancelable(false);
    	mProgressDlg.setTitle(title);
    	mProgressDlg.setMessage(message);
    	
    	mProgressDlg.show();
    }
    
    public static void dismissProgressDialog() {

    	// Clearing the field makes a second call do nothing.
    	if (mProgressDlg != null) {
    		mProgressDlg.dismiss();
    		mProgressDlg = null;
    	}
    }
    
    public static void showShortMessage(Context context, String message) {
    	
    	Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    	toast.show();
    }
    
    public static void showLongMessage(Context context, String message) {
    	
    	Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    	toast.show();
    }
    
   
    public static AlertDialog.Builder createDialog(Context context)
    {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    	
    	return alertDialogBuilder;
    } 
    
    public static ProgressDialog createProgressDialog(Context context)
    {
    	ProgressDialog progressDialog = new ProgressDialog(context);
    	
    	return progressDialog;
    } 
    
    /**
     * Builds the dialog but does not show it; the caller must call show. Either listener may be
     * null, and the default AlertDialog behaviour closes the dialog after a button is tapped.
     */
    public static AlertDialog createConfirmDialog(Context context, String title, String question, final String yesButton, final DialogInterface.OnClickListener yesEvent, final String noButton, final DialogInterface.OnClickListener noEvent) { 
		
		AlertDialog.Builder alertDialogBuilder = createDialog(context);

		alertDialogBuilder.setMessage(question).setTitle(title)
				.setPositiveButton(yesButton, yesEvent)
				.setNegativeButton(noButton, noEvent);
		
		AlertDialog alert = alertDialogBuilder.create(); 
		
		return alert;
    }
}
